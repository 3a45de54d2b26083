/*
 * Static helpers for requests to the configuration service. One turns a JSON array of objects into
 * a string map, two set the Cache-Control header on an Apache HttpClient request, and one formats
 * a User-Agent value from the client properties.
 */
package com.quabelor.customerconfig.client.command.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.quabelor.customerconfig.client.CustomerConfigClientProperties;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

public class RequestHelper {

    private static final String CLIENT_NAME = "Customer Config Client";

    /**
     * Each element of the node gives one entry: its keyName field is the key and its valueName
     * field the value. A later duplicate key overwrites an earlier one, and an element missing
     * either field fails with a NullPointerException.
     */
    public static Map<String, String> extractMapFromJson(JsonNode jsonNode, String keyName, String valueName) {
        Map<String, String> result = new HashMap<>();

        for (final JsonNode elem : jsonNode) {
            result.put(elem.get(keyName).textValue(), elem.get(valueName).textValue());
        }
        return result;
    }

    public static void createNoCacheHeaders(HttpRequestBase request) {
        request.setHeader("Cache-Control", "no-cache");
    }

    public static void createNoStoreHeaders(HttpRequestBase request) {
        request.setHeader("Cache-Control", "no-store");
    }

    /**
     * For example, version 1.2, service svc and service version 3 give "Customer Config Client/1.2
     * (svc; 3)".
     */
    public static String buildUserAgentString(CustomerConfigClientProperties settings) {
        return String.format("%s/%s (%s; %s)", CLIENT_NAME, settings.getClientVersion(), settings.getUserAgentService(), settings.getUserAgentServiceVersion());
    }
}
