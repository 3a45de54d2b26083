/*
 * Wraps another HttpCacheStorage and turns its failures into log messages, so cache problems do
 * not propagate into HTTP request processing. Each call is forwarded unchanged. An IOException, or
 * on update also an HttpCacheUpdateException, is logged through CachingLogHelper with an action
 * and the key. A failed get returns null, and a failed put, remove or update is simply dropped.
 */
package com.quabelor.customerconfig.client.http;

import com.quabelor.customerconfig.client.LogMessageBuilder;

import java.io.IOException;

import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.HttpCacheStorage;
import org.apache.http.client.cache.HttpCacheUpdateCallback;
import org.apache.http.client.cache.HttpCacheUpdateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuietHttpCacheStorage implements HttpCacheStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(QuietHttpCacheStorage.class);

    private final HttpCacheStorage delegate;
    /**
     * The action logged for failed reads, chosen by whoever builds the wrapper; put, remove and
     * update use fixed actions.
     */
    private final LogMessageBuilder.Action getAction;


    public QuietHttpCacheStorage(HttpCacheStorage delegate, LogMessageBuilder.Action getAction) {
        if (delegate == null) {
            throw new NullPointerException("delegate must be defined");
        }

        if (getAction == null) {
            throw new NullPointerException("getAction must be defined");
        }
        this.delegate = delegate;
        this.getAction = getAction;
    }

    @Override
    public void putEntry(String key, HttpCacheEntry httpCacheEntry) {
        try {
            delegate.putEntry(key, httpCacheEntry);
        } catch (IOException e) {
            log(LogMessageBuilder.Action.CACHE_PUT, key, e);
        }
    }

    @Override
    public HttpCacheEntry getEntry(String key) {
        try {
            return delegate.getEntry(key);
        } catch (IOException e) {
            log(getAction, key, e);
            // HttpClient treats null as a cache miss, so the request goes on to the server.
            return null;
        }
    }

    @Override
    public void removeEntry(String key) {
        try {
            delegate.removeEntry(key);
        } catch (IOException e) {
            log(LogMessageBuilder.Action.CACHE_REMOVE, key, e);
        }
    }

    @Override
    public void updateEntry(String key, HttpCacheUpdateCallback httpCacheUpdateCallback) {
        try {
            delegate.updateEntry(key, httpCacheUpdateCallback);
        } catch (IOException | HttpCacheUpdateException e) {
            // Update failures are logged under the same CACHE_PUT action as failed puts.
            log(LogMessageBuilder.Action.CACHE_PUT, key, e);
        }
    }

    /**
     * Package-private; it passes this class's logger to the shared caching log helper.
     */
    void log(LogMessageBuilder.Action action, String key, Exception e) {
        CachingLogHelper.log(LOGGER, action, key, e);
    }
}
