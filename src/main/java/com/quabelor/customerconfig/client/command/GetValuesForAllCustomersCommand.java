/*
 * Fetches, for one config key, the value held by every customer from
 * "effective-customer-configs?key={key}", and returns a map from customer id to value. callRaw
 * uses the factory's slow client and parses the body into a JSON tree with a shared static
 * handler. RequestHelper.extractMapFromJson then turns the tree into a map, reading the
 * "customerId" and "value" fields. callFailFast logs any IO or runtime failure and wraps it in
 * OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.fasterxml.jackson.databind.JsonNode;
import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetValuesForAllCustomersCommand extends AbstractCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetValuesForAllCustomersCommand.class);

	/**
	 * The handler has no fields, so one static instance serves every command.
	 */
	private static final ResponseHandler RESPONSE_HANDLER = new ResponseHandler();
	private static final String ENDPOINT_PATTERN = "effective-customer-configs?key=%s";
	/**
	 * Field names passed to extractMapFromJson: the first supplies the map keys, and PARAM_VALUE
	 * supplies the map values.
	 */
	private static final String PARAM_CUSTOMER_ID = "customerId";
	private static final String PARAM_VALUE = "value";
	
	private final String key;
	private final CustomerConfigClientWebClientFactory factory;
	private final LogMessageBuilder logMessageBuilder;

	private static class ResponseHandler extends AbstractResponseHandler<JsonNode> {

		@Override
		public JsonNode handleEntity(HttpEntity entity) throws IOException {
			// Reached only for statuses below 300. Error statuses surface as
			// HttpResponseException, an IOException that callFailFast catches.
			return OBJECT_READER.readTree(entity.getContent());
		}
		
	}

	public GetValuesForAllCustomersCommand(String key, CustomerConfigClientWebClientFactory factory) {
		this.key = key;
		this.factory = factory;
		this.logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withQuotedKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
				.withKeyValue("key", key);
	}
	
	final static String endpoint(String key) {
		return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(key));
	}
	
	private Map<String, String> callRaw() throws IOException {
		// No cache headers are added to this request, unlike most other commands here.
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(key));
		// use the "slow" client because this request covers all customers
		HttpClient httpclient = factory.getSlowClient();
		JsonNode jsonResult = httpclient.execute(httpRequest, RESPONSE_HANDLER);
		Map<String, String> result = RequestHelper.extractMapFromJson(jsonResult, PARAM_CUSTOMER_ID, PARAM_VALUE);
		// Success is logged only after the map is extracted, so an extraction failure is logged as
		// an exception instead of a success.
		logSuccess(logMessageBuilder, LOGGER);
		return result;
	}

	public Map<String, String> callFailFast() throws OtherCustomerConfigException {
		try {
			return callRaw();
		} catch (IOException | RuntimeException e) {
			logException(logMessageBuilder, e, LOGGER);
			throw new OtherCustomerConfigException(e);
		}
	}
	
}
