/*
 * Reads the timestamp of the last update to customer summaries from "customer/timestamp". call
 * sends a GET with no-store headers and parses the body into a map of names to numbers. It returns
 * the long value stored under "lastUpdate" and logs the outcome. Any failure, including a missing
 * key, is logged and wrapped in OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCustomerSummariesLastUpdatedCommand extends AbstractCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetCustomerSummariesLastUpdatedCommand.class);

	/**
	 * Public, so other code can refer to the response field this command reads.
	 */
	public static final String LAST_UPDATE_KEY = "lastUpdate";

	private static final String ENDPOINT_PATTERN = "customer/timestamp";

	private final CustomerConfigClientWebClientFactory factory;

	/**
	 * Values are typed as Number so any numeric JSON value can be read through longValue, whatever
	 * concrete numeric type the parser chooses.
	 */
	private final TypedResponseHandler<Map<String, Number>> typedResponseHandler = TypedResponseHandler.forMap(String.class, Number.class);

	public GetCustomerSummariesLastUpdatedCommand(CustomerConfigClientWebClientFactory factory) {
		this.factory = factory;
	}
	
	final static String endpoint() {
		return ENDPOINT_PATTERN;
	}

	public long call() throws OtherCustomerConfigException {
		LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN);
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint());
		// Unlike the summaries command, there is no cache flag here: no-store headers are always
		// added.
		RequestHelper.createNoStoreHeaders(httpRequest);
		try {
			Map<String, Number> callResult = httpclient.execute(httpRequest, typedResponseHandler);
			// If the key is absent, get returns null and longValue throws a NullPointerException.
			// That exception is a RuntimeException, so the catch below logs and wraps it.
			long result = callResult.get(LAST_UPDATE_KEY).longValue();
			logSuccess(logMessageBuilder, LOGGER);
			return result;
		} catch (IOException | RuntimeException e) {
			logException(logMessageBuilder, e, LOGGER);
			throw new OtherCustomerConfigException(e);
		}
	}

}
