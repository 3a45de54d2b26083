/*
 * Builds one HTTP Basic authentication header value from a username and password. The value is
 * computed once, when the forBasicAuth factory creates the provider, and is then returned
 * unchanged on every call.
 */
package com.quabelor.customerconfig.client.http;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class ClientAuthProvider {
    private final String authHeaderValue;

    private ClientAuthProvider(String username, String password) {
        String auth = username + ":" + password;
        // The credentials are joined with a colon and encoded as ISO-8859-1 before Base64, so any
        // character outside that charset is replaced by '?'.
        this.authHeaderValue = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.ISO_8859_1));
    }

    public String getAuthHeaderValue() {
        return authHeaderValue;
    }

    public static ClientAuthProvider forBasicAuth(String username, String password) {
        return new ClientAuthProvider(username, password);
    }
}
