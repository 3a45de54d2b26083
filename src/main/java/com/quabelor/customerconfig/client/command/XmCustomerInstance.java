package com.quabelor.customerconfig.client.command;

/**
 * A customer's instance mapping as the service returns it. The instance is null while the customer
 * is mapped to none.
 */
public class XmCustomerInstance {

	private String customerId;
	private String envType;
	private String instance;

	public String getCustomerId() {
		return customerId;
	}

	public String getEnvType() {
		return envType;
	}

	public String getInstance() {
		return instance;
	}

}
