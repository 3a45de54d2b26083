/*
 * Checked CustomerConfigException subtype signalling a missing item; it carries only the
 * underlying cause.
 */
package com.quabelor.customerconfig.client.exceptions;

public class NotFoundCustomerConfigException extends CustomerConfigException {
    public NotFoundCustomerConfigException(Throwable cause) {
        super(cause);
    }
}
