package com.quabelor.customerconfig.client;

/**
 * All behaviour is inherited from InternalCustomerConfigClientImpl; this class only fixes the
 * constructor.
 */
public final class CustomerConfigClientImpl extends InternalCustomerConfigClientImpl {

    /**
     * Instantiates an instance.
     *
     * @param properties
     *            The client properties
     */
    public CustomerConfigClientImpl(final CustomerConfigClientProperties properties) {
        super(properties);
    }

}
