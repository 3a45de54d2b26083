/*
 * Stores HttpClient cache entries as Java-serialized files in one directory, one file per key, and
 * keeps an in-memory map from file name to file resource. The constructor creates the directory
 * and indexes the files already there, deleting any created longer ago than the lifetime; the
 * lifetime is used only during that scan. Keys become file names by dropping the scheme and host
 * and replacing every character other than letters, digits and dots with a dash. All public
 * operations are synchronized on the instance, and getEntry evicts an entry whose file cannot be
 * read.
 */
package com.quabelor.customerconfig.client.http;

import com.quabelor.customerconfig.client.LogMessageBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Caution - assumes that Vary headers are not used. To do so we would need to create a map of etag -> resource
public class FileHttpCacheStorage implements HttpCacheStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileHttpCacheStorage.class);
    /**
     * The optional first group matches a scheme and host up to the first slash after "//". An
     * optional leading slash is then skipped, and the rest becomes group 2.
     */
    private static final Pattern URL_PATH_PATTERN = Pattern.compile("(https?:\\/\\/.*?\\/)?\\/?(.*)");

    private final File cacheDir;
    private final long cacheLifeTimeInMillis;
    /**
     * Keyed by the generated file name, not the raw cache key; it is read and changed only inside
     * synchronized methods.
     */
    private final Map<String, CachedFileResource<HttpCacheEntry>> resourceMap;

    public FileHttpCacheStorage(final File cacheDir, final long cacheLifeTimeInMillis) {
        if (cacheDir == null) {
            throw new NullPointerException("cacheDir must be defined");
        }

        this.cacheDir = cacheDir;
        this.cacheLifeTimeInMillis = cacheLifeTimeInMillis;
        // The result of mkdirs is ignored, so an already existing directory is accepted.
        cacheDir.mkdirs();
        resourceMap = generateInitialResourceMap();
    }

    private Map<String, CachedFileResource<HttpCacheEntry>> generateInitialResourceMap() {
        Map<String, CachedFileResource<HttpCacheEntry>> resourceMap = new HashMap<>();

        // Computed once, so every file in the scan is judged against the same cutoff.
        long expiryDate = getExpiryDate();
        for (File file : cacheDir.listFiles()) {
            String fileName = file.getName();
            try {
                if (file.isFile()) {
                    if (isFileExpired(file, expiryDate)) {
                        logDebug(LogMessageBuilder.Action.CACHE_EXPIRE, fileName);
                        file.delete();
                    } else {
                        logDebug(LogMessageBuilder.Action.CACHE_LOAD, fileName);
                        // Only the file and the deserializer are stored here; no entry is read
                        // during the scan.
                        resourceMap.put(fileName, new CachedFileResource<>(file, FileHttpCacheStorage::loadCacheEntryFromStream));
                    }
                }
            } catch (IOException e) {
                // A file whose attributes cannot be read is logged and left on disk but not
                // indexed, so lookups miss it until putEntry writes the same name again.
                CachingLogHelper.log(LOGGER, LogMessageBuilder.Action.CACHE_LOAD, fileName, e);
            }
        }

        return resourceMap;
    }

    private long getExpiryDate() {
        // With a lifetime of 3,600,000 ms at current time 10,000,000, the cutoff is 6,400,000, and
        // a file created at 6,399,999 is deleted. A lifetime of zero expires every file created
        // before the constructor runs.
        return System.currentTimeMillis() - cacheLifeTimeInMillis;
    }

    private static boolean isFileExpired(File file, long expiryDate) throws IOException {
        BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        // Age is judged by the file's creation time, not its last-modified time.
        return fileAttributes.creationTime().to(TimeUnit.MILLISECONDS) < expiryDate;
    }

    @Override
    public synchronized void putEntry(final String key, final HttpCacheEntry entry) throws IOException {
        // The file is written before the map changes, so if writing throws, the exception
        // propagates and the map is not updated.
        final String name = generateFilename(key);

        CachedFileResource<HttpCacheEntry> newResource = createResource(name, entry);
        if (newResource != null) {
            resourceMap.put(name, newResource);
        }
    }

    @Override
    public synchronized void updateEntry(final String key, final HttpCacheUpdateCallback httpCacheUpdateCallback) throws IOException {
        LOGGER.warn("FileHttpCacheStorage.updateEntry - expected to only be called for variant cache entries, which are not supported by this class");
        final String name = generateFilename(key);
        HttpCacheEntry existingEntry = getEntry(name);
        HttpCacheEntry newEntry = httpCacheUpdateCallback.update(existingEntry);
        putEntry(name, newEntry);
    }

    @Override
    public synchronized HttpCacheEntry getEntry(final String key) throws IOException {
        final String name = generateFilename(key);
        HttpCacheEntry result = null;

        final CachedFileResource<HttpCacheEntry> fileResource = resourceMap.get(name);

        if (fileResource == null) {
            // entry not available, entry could have not been present or been removed
        } else {
            try {
                result = fileResource.getContent();
            } catch (IOException ioException) {
                // A failed read, whether I/O or deserialization, evicts the entry so the next
                // lookup is a plain miss. The exception is then rethrown so the caller sees this
                // failure.
                internalRemoveEntryByName(name);
                throw ioException;
            }
        }
        return result;
    }

    private static HttpCacheEntry loadCacheEntryFromStream(InputStream in) throws IOException {
        try (ObjectInputStream objectInputStream = new ObjectInputStream(in)) {
            return (HttpCacheEntry) objectInputStream.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            // Wrapping these makes an unreadable or foreign file surface as an IOException, which
            // getEntry handles by evicting the entry.
            throw new IOException(e);
        }
    }

    static void writeCacheEntryToStream(OutputStream out, HttpCacheEntry entry) throws IOException {
        // Closing the ObjectOutputStream also closes the stream passed in.
        try(ObjectOutputStream objectOutputStream = new ObjectOutputStream(out)) {
            objectOutputStream.writeObject(entry);
        }
    }

    private CachedFileResource<HttpCacheEntry> createResource(String name, HttpCacheEntry httpCacheEntry) throws IOException {
        File file = new File(cacheDir, name);
        // FileOutputStream truncates an existing file of the same name, so a new entry replaces
        // the old one on disk.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            writeCacheEntryToStream(fileOutputStream, httpCacheEntry);
        }
        return new CachedFileResource<>(file, FileHttpCacheStorage::loadCacheEntryFromStream);
    }

    private static void logDebug(LogMessageBuilder.Action action, String resource) {
        // The guard avoids building the log message when debug output is off.
        if (LOGGER.isDebugEnabled()) {
            CachingLogHelper.log(LOGGER, action, resource, null);
        }
    }

    @Override
    public synchronized void removeEntry(String key) {
        final String name = generateFilename(key);
        internalRemoveEntryByName(name);
    }

    private void internalRemoveEntryByName(final String name) {
        final CachedFileResource<HttpCacheEntry> fileResource = resourceMap.remove(name);
        // Names that are not in the map are ignored.
        if (fileResource != null) {
            fileResource.dispose();
        }
    }

    // strips an optional scheme and host from the key and replaces invalid characters
    private static String generateFilename(final String sourceName) {
        String newName = sourceName.trim();

        Matcher matcher = URL_PATH_PATTERN.matcher(newName);
        if (matcher.find()) {
            // first group is http{s}://my-host:port/ and the second one is the remaining path
            if (matcher.groupCount() >= 2) {
                newName = matcher.group(2);
            }
        }

        return newName.chars().mapToObj(i -> (char) i)
                .map(c -> {
                    // isLetterOrDigit also keeps non-ASCII letters. Each UTF-16 unit is checked on
                    // its own, so each half of a surrogate pair becomes a dash.
                    if (!Character.isLetterOrDigit(c) && c != '.') {
                        return "-";
                    }
                    return Character.toString(c);
                })
                .collect(Collectors.joining());
    }
}
