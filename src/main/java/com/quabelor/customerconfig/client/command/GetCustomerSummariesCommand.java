/*
 * Fetches the list of customer summaries from the "customers" endpoint, filtered by two Presence
 * values that are sent as query parameters named "instance" and "dbrepgroup". The constructor
 * stores the filters, the cache flag and the client factory. call builds the URL from the base URL
 * plus the endpoint, adds no-cache headers when caching is off, and runs the request with a
 * handler that reads the body as a list. Any IO or runtime failure is logged and rethrown wrapped
 * in OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.constants.Presence;
import com.quabelor.customerconfig.client.domain.customer.CustomerSummary;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCustomerSummariesCommand extends AbstractCommand implements Callable<List<CustomerSummary>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetCustomerSummariesCommand.class);

	/**
	 * Turns a successful response body into List<CustomerSummary>. It is created once for each
	 * command instance and used by every call.
	 */
	private final TypedResponseHandler<List<CustomerSummary>> typedResponseHandler = TypedResponseHandler.forList(CustomerSummary.class);
	
	private static final String ENDPOINT_PATTERN = "customers";
	
	private final Presence instancePresence;
	private final Presence dbRepGroupPresence;
	private final boolean useCache;
	private final CustomerConfigClientWebClientFactory factory;
	
	public GetCustomerSummariesCommand(Presence instancePresence, Presence dbRepGroupPresence, boolean useCache, CustomerConfigClientWebClientFactory factory) {
		this.instancePresence = instancePresence;
		this.dbRepGroupPresence = dbRepGroupPresence;
		this.useCache = useCache;
		this.factory = factory;
	}
	
	/**
	 * The path and query string are joined without adding a '?', so any separator the query string
	 * needs must come from Presence.getQueryStringFromPresenceMap.
	 */
	final static String endpoint(Presence instancePresence, Presence dbRepGroupPresence) {
		String queryString = buildQueryString(instancePresence, dbRepGroupPresence);
		return ENDPOINT_PATTERN + queryString;
	}

	/**
	 * A HashMap has no fixed iteration order, so the order of the two parameters depends on how
	 * getQueryStringFromPresenceMap walks the map.
	 */
	private final static String buildQueryString(Presence instancePresence, Presence dbRepGroupPresence) {
		Map<String, Presence> presenceMap = new HashMap<>();
		presenceMap.put("instance", instancePresence);
		presenceMap.put("dbrepgroup", dbRepGroupPresence);
		return Presence.getQueryStringFromPresenceMap(presenceMap);
	}

	@Override
	public List<CustomerSummary> call() throws OtherCustomerConfigException {
		// The query string is built a second time here, only so the log records it quoted next to
		// the request pattern.
		LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
				.withQuotedKeyValue("ccQueryString", buildQueryString(instancePresence, dbRepGroupPresence));
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(this.instancePresence, this.dbRepGroupPresence));
		// With useCache false, no-cache headers ask for a fresh response instead of a cached one.
		if (!useCache) {
			RequestHelper.createNoCacheHeaders(httpRequest);
		}
		try {
			List<CustomerSummary> result = httpclient.execute(httpRequest, typedResponseHandler);
			logSuccess(logMessageBuilder, LOGGER);
			return result;
		} catch (IOException | RuntimeException e) {
			logException(logMessageBuilder, e, LOGGER);
			throw new OtherCustomerConfigException(e);
		}
	}

}
