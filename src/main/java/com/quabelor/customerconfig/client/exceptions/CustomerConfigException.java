/*
 * Abstract checked base for the client's exceptions; a subclass is built from either an underlying
 * cause or a message.
 */
package com.quabelor.customerconfig.client.exceptions;

public abstract class CustomerConfigException extends Exception{
    public CustomerConfigException(Throwable cause) {
        super(cause);
    }

    public CustomerConfigException(String message) {
        super(message);
    }
}
