/*
 * Checks whether a hostname prefix can be claimed by sending a HEAD request to
 * "hostname-prefix/{prefix}" through the factory's slow client. The result depends on how the
 * request ends. A successful response means NOT_AVAILABLE. An HttpResponseException with 404 means
 * AVAILABLE, and other statuses below 500 mean INVALID_PREFIX. Statuses of 500 and above, and IO
 * or runtime failures, are logged and wrapped in OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.domain.HostnamePrefixStatus;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpHead;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostnamePrefixCommand extends AbstractCommand {

	private static final Logger LOGGER = LoggerFactory.getLogger(HostnamePrefixCommand.class);

	private static final String ENDPOINT_PATTERN = "hostname-prefix/%s";

	private final String hostnamePrefix;
	private final CustomerConfigClientWebClientFactory factory;
	
	public HostnamePrefixCommand(String hostnamePrefix, CustomerConfigClientWebClientFactory factory) {
		this.hostnamePrefix = hostnamePrefix;
		this.factory = factory;
	}
	
	static String endpoint(String hostnamePrefix) {
		return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(hostnamePrefix));
	}

	public HostnamePrefixStatus call() throws OtherCustomerConfigException {
		LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.HEAD)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN)
				.withKeyValue("hostnamePrefix", hostnamePrefix);
		HttpClient httpclient = factory.getSlowClient();
		// A HEAD request carries no body, and no cache headers are set on it.
		HttpHead httpRequest = new HttpHead(factory.getBaseUrl() + endpoint(hostnamePrefix));
		try {
			// The handler's result is discarded: only whether the call completes without an
			// exception decides the answer.
			httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);
			logSuccess(logMessageBuilder, LOGGER);
			// a successful response means the prefix is already taken
			return HostnamePrefixStatus.NOT_AVAILABLE;
		} catch(HttpResponseException e) {
			// Example: 404 gives AVAILABLE, 400 or 409 give INVALID_PREFIX, and 500 or 503 throw.
			int status = e.getStatusCode();
			if (status == HttpStatus.SC_NOT_FOUND) {
				// a 404 response means the prefix is free
				logSuccess(logMessageBuilder, status, LOGGER);
				return HostnamePrefixStatus.AVAILABLE;
			} else if (status < 500) {
				// any other non-server error is treated as an invalid prefix
				logException(logMessageBuilder, e, LOGGER);
				return HostnamePrefixStatus.INVALID_PREFIX;
			} else {
				// everything else is treated as an exception
				logException(logMessageBuilder, e, LOGGER);
				throw new OtherCustomerConfigException(e);
			}
		} catch (IOException | RuntimeException e) {
			// Connection and parsing failures cannot tell taken from free, so they are wrapped
			// instead of mapped to a status.
			logException(logMessageBuilder, e, LOGGER);
			throw new OtherCustomerConfigException(e);
		}
	}
	
}
