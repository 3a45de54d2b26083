/*
 * Checked CustomerConfigException subtype signalling that something already exists; it carries
 * only the underlying cause.
 */
package com.quabelor.customerconfig.client.exceptions;

public class AlreadyExistsCustomerConfigException extends CustomerConfigException {
    public AlreadyExistsCustomerConfigException(Throwable cause) {
        super(cause);
    }
}
