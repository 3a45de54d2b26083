/*
 * Looks up one instance by id at "instances/{id}" and returns it in an Optional. call sends a GET
 * with no-store headers and parses the body into an Instance. A 404 becomes an empty Optional.
 * Other HTTP error statuses, IO errors and runtime errors are logged and rethrown as
 * OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.domain.Instance;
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

public class GetInstanceCommand extends AbstractCommand implements Callable<Optional<Instance>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetInstanceCommand.class);

	private static final String ENDPOINT_PATTERN = "instances/%s";
	
	private final CustomerConfigClientWebClientFactory factory;

	private final String instanceId;

	private final TypedResponseHandler<Instance> responseHandler = TypedResponseHandler.forClass(Instance.class);
	
	public GetInstanceCommand(String instanceId, CustomerConfigClientWebClientFactory factory) {
		this.factory = factory;
		this.instanceId = instanceId;
	}
	
	static String endpoint(String instanceId) {
		// Encoding the id as a path variable keeps characters such as '/' from splitting it across
		// path segments.
		return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(instanceId));
	}

	@Override
	public Optional<Instance> call() throws OtherCustomerConfigException {
		LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN);
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(this.instanceId));
		// No-store headers are always added, so the response must not be kept by any cache.
		RequestHelper.createNoStoreHeaders(httpRequest);
		try {
			Instance result = httpclient.execute(httpRequest, responseHandler);
			logSuccess(logMessageBuilder, LOGGER);
			return Optional.of(result);
		} catch(HttpResponseException e) {
			logException(logMessageBuilder, e, LOGGER);
			// A 404 is read as "no such instance" and returns empty. Every other status, for
			// example 500, ends in an exception.
			if (e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return Optional.empty();
			} else {
				throw new OtherCustomerConfigException(e);
			}
		} catch (IOException | RuntimeException e) {
			logException(logMessageBuilder, e, LOGGER);
			throw new OtherCustomerConfigException(e);
		}
	}
	
	

}
