package com.quabelor.customerconfig.client.http;

import com.quabelor.customerconfig.client.LogMessageBuilder;

import org.slf4j.Logger;

/**
 * Logs one line about a cache resource for the cache storages of this package.
 */
final class CachingLogHelper {

    private CachingLogHelper() {
    }

    /**
     * Warns with the exception when there is one; logs at debug otherwise.
     */
    static void log(Logger logger, LogMessageBuilder.Action action, String resource, Exception exception) {
        String message = LogMessageBuilder.builder()
                .withAction(action)
                .withKeyValue(LogMessageBuilder.KEY_CACHERESOURCE, resource)
                .build();
        if (exception != null) {
            logger.warn(message, exception);
        } else {
            logger.debug(message);
        }
    }
}
