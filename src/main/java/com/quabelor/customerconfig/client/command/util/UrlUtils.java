/*
 * Builds URLs for the configuration service: a base address made of the service URL, the port and
 * the API path prefix, plus URL-encoded path segments.
 */
package com.quabelor.customerconfig.client.command.util;

import com.quabelor.customerconfig.client.CustomerConfigClientProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlUtils {
    public static final String API_BASE = "/cv/1/";

    public static String buildBaseUrl(CustomerConfigClientProperties properties) {
        // Service URL X and port 8443 give "X:8443/cv/1/". The port getter must return an integral
        // type, or %d fails at runtime.
        return String.format("%s:%d%s", properties.getServiceURL(), properties.getServicePort(), UrlUtils.API_BASE);
    }

    public static String encodePathVar(final String pathVar) {
        try {
            // Uses form encoding, so a space becomes "+" and "/" becomes "%2F", and an encoded
            // value cannot add path segments.
            return URLEncoder.encode(pathVar, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // this error should never occur
            throw new RuntimeException(e);
        }
    }
}
