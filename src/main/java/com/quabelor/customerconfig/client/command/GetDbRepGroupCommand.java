/*
 * Looks up one db rep group by id at "dbrepgroups/{id}" and returns it in an Optional. call sends
 * a GET with no-store headers and parses the body into a DbRepGroup. An HTTP 404 becomes
 * Optional.empty(). Any other HTTP error status, and any IO or runtime failure, is logged and
 * wrapped in OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client.command;

import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.domain.dbrepgroup.DbRepGroup;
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

public class GetDbRepGroupCommand extends AbstractCommand implements Callable<Optional<DbRepGroup>> {

	private static final Logger LOGGER = LoggerFactory.getLogger(GetDbRepGroupCommand.class);

	private static final String ENDPOINT_PATTERN = "dbrepgroups/%s";
	
	private final CustomerConfigClientWebClientFactory factory;

	private final String dbRepGroupId;

	private final TypedResponseHandler<DbRepGroup> responseHandler = TypedResponseHandler.forClass(DbRepGroup.class);
	
	public GetDbRepGroupCommand(String dbRepGroupId, CustomerConfigClientWebClientFactory factory) {
		this.factory = factory;
		this.dbRepGroupId = dbRepGroupId;
	}
	
	static String endpoint(String dbRepGroupId) {
		// The id is path-encoded before substitution, so reserved characters in it stay inside a
		// single path segment.
		return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(dbRepGroupId));
	}

	@Override
	public Optional<DbRepGroup> call() throws OtherCustomerConfigException {
		LogMessageBuilder logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN);
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(this.dbRepGroupId));
		RequestHelper.createNoStoreHeaders(httpRequest);
		try {
			DbRepGroup httpResult = httpclient.execute(httpRequest, responseHandler);
			logSuccess(logMessageBuilder, LOGGER);
			return Optional.of(httpResult);
		} catch(HttpResponseException e) {
			// The exception is logged even for a 404, before the empty result is returned.
			logException(logMessageBuilder, e, LOGGER);
			// Example: status 404 gives Optional.empty(), while 500 or 403 throw
			// OtherCustomerConfigException.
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
