/*
 * Extends the base client properties with a basic-auth username and password, set together through
 * one setter and readable only from code in this package.
 */
package com.quabelor.customerconfig.client;

public class WriteableCustomerConfigClientProperties extends CustomerConfigClientProperties {

    private String basicAuthUsername;
    private String basicAuthPassword;

    public void setBasicAuth(final String basicAuthUsername, final String basicAuthPassword) {
        this.basicAuthUsername = basicAuthUsername;
        this.basicAuthPassword = basicAuthPassword;
    }

    String getBasicAuthUsername() {
        return this.basicAuthUsername;
    }

    String getBasicAuthPassword() {
        return this.basicAuthPassword;
    }
}
