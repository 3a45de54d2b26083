/*
 * Shared base for the effective-config commands: subclasses use the customer id and factory held
 * here, build their URL from the static endpoint, and turn a success body into a key-to-value map
 * with parseSuccessResponseBody.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * Base of the commands on one customer's effective configs, which share the endpoint and the
 * response body: a JSON array of {"key", "value"} objects.
 */
public abstract class AbstractEffectiveCustomerConfigsCommand extends AbstractCommand {

	private static final String ENDPOINT_PATTERN = "effective-customer-configs/%s";
	private static final String PARAM_KEY = "key";
	private static final String PARAM_VALUE = "value";

	protected final String customerId;
	protected final CustomerConfigClientWebClientFactory factory;

	protected AbstractEffectiveCustomerConfigsCommand(String customerId, CustomerConfigClientWebClientFactory factory) {
		this.customerId = customerId;
		this.factory = factory;
	}

	static String endpoint(String customerId) {
		return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(customerId));
	}

	/**
	 * Reads the body as a JSON tree with the shared reader and passes it to RequestHelper with
	 * "key" and "value" as the field names. resultSize goes onto the caller's builder, so the
	 * caller must log success after this call for the size to appear.
	 */
	protected Map<String, String> parseSuccessResponseBody(HttpEntity entity, LogMessageBuilder logMessageBuilder) throws IOException {
		Map<String, String> result = RequestHelper.extractMapFromJson(OBJECT_READER.readTree(entity.getContent()), PARAM_KEY, PARAM_VALUE);
		logMessageBuilder.withKeyValue("resultSize", result.size());
		return result;
	}

}
