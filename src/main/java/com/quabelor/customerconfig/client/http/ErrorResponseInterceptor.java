/*
 * Logs diagnostic context for HTTP responses whose status is 400 or higher, as one structured info
 * message. The message holds the response plus whichever of six context attributes are present:
 * target host, connection, request, route, proxy auth state and request config. It only logs; the
 * response passes through unchanged.
 */
package com.quabelor.customerconfig.client.http;

import com.quabelor.customerconfig.client.LogMessageBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorResponseInterceptor implements HttpResponseInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorResponseInterceptor.class);

    @Override
    public void process(HttpResponse response, HttpContext context) {
        // A response without a status line is skipped silently rather than causing a
        // NullPointerException during the client's response processing.
        if (response != null && response.getStatusLine() != null) {
            int statusCode = response.getStatusLine().getStatusCode();

            // Both 4xx and 5xx statuses are logged; successes and redirects are not.
            if (statusCode >= 400) {
                LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
                        .withAction(LogMessageBuilder.Action.HTTP_ERROR_CONTEXT)
                        .withKeyValue("response", response);

                // Each attribute is added only if the context holds it, so absent attributes never
                // show up as null entries.
                logAttributeIfNotNull(HttpCoreContext.HTTP_TARGET_HOST, context, logMessageBuilder);
                logAttributeIfNotNull(HttpCoreContext.HTTP_CONNECTION, context, logMessageBuilder);
                logAttributeIfNotNull(HttpCoreContext.HTTP_REQUEST, context, logMessageBuilder);
                logAttributeIfNotNull(HttpClientContext.HTTP_ROUTE, context, logMessageBuilder);
                logAttributeIfNotNull(HttpClientContext.PROXY_AUTH_STATE, context, logMessageBuilder);
                logAttributeIfNotNull(HttpClientContext.REQUEST_CONFIG, context, logMessageBuilder);

                LOGGER.info(logMessageBuilder.build());
            }
        }
    }

    private void logAttributeIfNotNull(String attribute, HttpContext context, LogMessageBuilder logMessageBuilder) {
        Object value = context.getAttribute(attribute);
        if (value != null) {
            logMessageBuilder.withKeyValue(attribute, value);
        }
    }
}
