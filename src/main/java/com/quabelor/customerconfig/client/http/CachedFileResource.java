package com.quabelor.customerconfig.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file of the file cache. Its content is read through the loader on the first getContent and
 * kept from then on.
 */
class CachedFileResource<T> {

    /**
     * Turns the file's bytes into its content.
     */
    interface Loader<T> {
        T load(InputStream in) throws IOException;
    }

    private final File file;
    private final Loader<T> loader;
    private T content;

    CachedFileResource(final File file, final Loader<T> loader) {
        this.file = file;
        this.loader = loader;
    }

    synchronized T getContent() throws IOException {
        if (content == null) {
            try (InputStream in = new FileInputStream(file)) {
                content = loader.load(in);
            }
        }
        return content;
    }

    /**
     * Drops the content and deletes the file.
     */
    synchronized void dispose() {
        content = null;
        file.delete();
    }
}
