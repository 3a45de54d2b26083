package com.quabelor.customerconfig.client.http;

import java.io.IOException;

import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.apache.http.client.cache.HttpCacheUpdateException;

/**
 * The cache reads and removes through the primary storage alone, while every write also goes to
 * the fallback storage, which so keeps the last good copy of each response for getFallbackEntry.
 */
public class FallbackHttpCacheStorage implements HttpCacheStorage {

    private final HttpCacheStorage primary;
    private final HttpCacheStorage fallback;

    public FallbackHttpCacheStorage(final HttpCacheStorage primary, final HttpCacheStorage fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public void putEntry(final String key, final HttpCacheEntry entry) throws IOException {
        primary.putEntry(key, entry);
        fallback.putEntry(key, entry);
    }

    @Override
    public HttpCacheEntry getEntry(final String key) throws IOException {
        return primary.getEntry(key);
    }

    @Override
    public void removeEntry(final String key) throws IOException {
        primary.removeEntry(key);
    }

    @Override
    public void updateEntry(final String key, final HttpCacheUpdateCallback callback) throws IOException, HttpCacheUpdateException {
        primary.updateEntry(key, callback);
        fallback.updateEntry(key, callback);
    }

    /**
     * The last good copy kept for the key, or null.
     */
    public HttpCacheEntry getFallbackEntry(final String key) throws IOException {
        return fallback.getEntry(key);
    }
}
