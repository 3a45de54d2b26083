/*
 * Catch-all CustomerConfigException subtype, built from either an underlying cause or a plain
 * message text.
 */
package com.quabelor.customerconfig.client.exceptions;

public class OtherCustomerConfigException extends CustomerConfigException {
    public OtherCustomerConfigException(Throwable cause) {
        super(cause);
    }

    public OtherCustomerConfigException(String message) {
        super(message);
    }
}
