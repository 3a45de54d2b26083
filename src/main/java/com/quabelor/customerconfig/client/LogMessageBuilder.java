/*
 * Builds one-line log messages that begin with a fixed process tag and append space-separated
 * key=value pairs, each value run through Java string escaping. A builder is made with builder(),
 * chained through the with methods and finished with build(). It keeps one mutable StringBuilder,
 * so each message needs its own builder.
 */
package com.quabelor.customerconfig.client;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.MDC;

public final class LogMessageBuilder {

    private static final String PROCESS_ID = "CUSTOMER CONFIG CLIENT";

    private static final String KEY_ACTION = "action";
    private static final String KEY_ORG = "org";

    public static final String KEY_CACHERESOURCE = "ccCacheResourceName";
    public static final String KEY_REQUESTPATTERN = "ccRequestPattern";
    public static final String KEY_QUERYSTRING = "ccQueryString";
    public static final String KEY_STATUSCODE = "ccStatusCode";

    private final StringBuilder logMessage;


    private LogMessageBuilder() {
        this.logMessage = new StringBuilder(PROCESS_ID);
    }

    public static LogMessageBuilder builder() {
        return new LogMessageBuilder();
    }

    public LogMessageBuilder withAction(Action action) {
        return withKeyValue(KEY_ACTION, String.valueOf(action));
    }

    public LogMessageBuilder withOrg(String org) {
        if (MDC.get(KEY_ORG) == null) { // Make sure we're not accidentally inserting an org param twice
            return withKeyValue(KEY_ORG, org);
        }
        return this;
    }

    public LogMessageBuilder withKeyValue(String key, Object value) {
        // Example: withKeyValue(KEY_STATUSCODE, 404) turns the buffer into CUSTOMER CONFIG CLIENT
        // ccStatusCode=404; a null value is written as null via String.valueOf.
        this.logMessage.append(' ').append(key).append('=').append(StringEscapeUtils.escapeJava(String.valueOf(value)));
        return this;
    }

    public LogMessageBuilder withQuotedKeyValue(String key, Object value) {
        // Escaping happens before quoting, so a double quote inside the value becomes \" and
        // cannot end the wrapped value early.
        this.logMessage.append(' ').append(key).append('=').append(wrapWithQuotes(StringEscapeUtils.escapeJava(String.valueOf(value))));
        return this;
    }

    public String build() {
        return this.logMessage.toString();
    }

    private static final String wrapWithQuotes(String input) {
        // Sized to the input plus the two quote characters so the builder does not need to grow.
        return new StringBuilder(input.length() + 2).append('"').append(input).append('"').toString();
    }

    public static enum Action {
        GET,
        HEAD,
        POST,
        PUT,
        PATCH,
        DELETE,

        CACHE_GET,
        CACHE_PUT,
        CACHE_GETFALLBACK,
        CACHE_LOAD,
        CACHE_EXPIRE,
        CACHE_REMOVE,
        HTTP_ERROR_CONTEXT
    }
}
