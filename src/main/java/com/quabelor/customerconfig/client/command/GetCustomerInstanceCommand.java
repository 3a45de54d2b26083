/*
 * Fetches a customer's instance mapping. call builds the GET URL, optionally asks for an uncached
 * answer, and reads a success body into XmCustomerInstance through a handler made once per
 * command. HttpResponseException carries statuses of 300 and up to the status check below. As a
 * Callable it can be submitted to an executor, and call narrows the thrown type to
 * OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up a customer's instance, on the named instance when a hostname is given. A 404 yields an
 * empty Optional, and every other failure throws OtherCustomerConfigException.
 */
public class GetCustomerInstanceCommand extends AbstractCommand implements Callable<Optional<XmCustomerInstance>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetCustomerInstanceCommand.class);

	private static final String ENDPOINT_PATTERN = "customer/%s/instance";
	private static final String HOSTNAME_QUERY = "?hostname=%s";

	private final String hostname;
	private final String customerId;
	private final boolean useCache;
	private final CustomerConfigClientWebClientFactory factory;

	private final TypedResponseHandler<XmCustomerInstance> responseHandler = TypedResponseHandler.forClass(XmCustomerInstance.class);

	public GetCustomerInstanceCommand(String hostname, String customerId, CustomerConfigClientWebClientFactory factory) {
		// Defaults useCache to true, so no no-cache headers are added.
		this(hostname, customerId, true, factory);
	}

	public GetCustomerInstanceCommand(String hostname, String customerId, boolean useCache, CustomerConfigClientWebClientFactory factory) {
		this.hostname = hostname;
		this.customerId = customerId;
		this.useCache = useCache;
		this.factory = factory;
	}

	/**
	 * The hostname query is added only when a hostname is given.
	 */
	static String endpoint(String hostname, String customerId) {
		String endpoint = String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(customerId));
		// For values that encoding leaves unchanged, ("h1", "c1") gives
		// "customer/c1/instance?hostname=h1" and (null, "c1") gives "customer/c1/instance".
		return hostname == null ? endpoint : endpoint + String.format(HOSTNAME_QUERY, UrlUtils.encodePathVar(hostname));
	}

	@Override
	public Optional<XmCustomerInstance> call() throws OtherCustomerConfigException {
		LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
				.withOrg(customerId)
				.withKeyValue("hostname", hostname);
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(this.hostname, this.customerId));
		// Only a false useCache changes the request; with the default of true it goes out as
		// built.
		if (!useCache) {
			RequestHelper.createNoCacheHeaders(httpRequest);
		}
		try {
			XmCustomerInstance result = httpclient.execute(httpRequest, responseHandler);
			logSuccess(logMessageBuilder, LOGGER);
			// A body that parses to null makes Optional.of throw NullPointerException, which the
			// last catch turns into OtherCustomerConfigException.
			return Optional.of(result);
		} catch(HttpResponseException e) {
			logException(logMessageBuilder, e, LOGGER);
			if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return Optional.empty();
			} else {
				throw new OtherCustomerConfigException(e);
			}
		} catch (IOException | RuntimeException e) {
			// Covers connection and parse failures and runtime errors, such as the
			// NullPointerException above.
			logException(logMessageBuilder, e, LOGGER);
			throw new OtherCustomerConfigException(e);
		}
	}

}
