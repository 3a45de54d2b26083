/*
 * Fetches the effective configuration of one customer as a map of strings, optionally served from
 * a Caffeine cache keyed by customer id. The customer id, factory and endpoint come from the
 * superclass. callFailFast reads the object cache only when useCache is true and a cache was
 * supplied. Otherwise, or on a miss, it calls callRaw, whose ResponseHandler parses the body with
 * parseSuccessResponseBody. On a miss the fetched map is then stored in the cache. Failures are
 * passed to logThenThrowNotFoundOrOther, which turns them into not-found or other exceptions.
 */
package com.quabelor.customerconfig.client.command;

import com.github.benmanes.caffeine.cache.Cache;
import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEffectiveCustomerConfigsCommand extends AbstractEffectiveCustomerConfigsCommand {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GetEffectiveCustomerConfigsCommand.class);
		
	private final boolean useCache;
	/**
	 * Built once in the constructor with the customer id and cache flag. It is shared by the
	 * response handler and the error path.
	 */
	private final LogMessageBuilder logMessageBuilder;
	private final Cache<String, Map<String, String>> objectCache;
	private final ResponseHandler responseHandler = new ResponseHandler();

	public GetEffectiveCustomerConfigsCommand(String customerId, boolean useCache, CustomerConfigClientWebClientFactory factory) {
		// Passing a null cache turns off the object cache, so every call goes to the service.
		this(customerId, useCache, factory, null);
	}
	
	public GetEffectiveCustomerConfigsCommand(String customerId, boolean useCache, CustomerConfigClientWebClientFactory factory, Cache<String, Map<String, String>> objectCache) {
		super(customerId, factory);
		this.useCache = useCache;
		this.objectCache = objectCache;
		this.logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withKeyValue("ccRequestPattern", "effective-customer-configs/%s")
				.withOrg(customerId)
				.withKeyValue("useCache", useCache);
	}

	/**
	 * An inner class rather than a static one, so it can reach logMessageBuilder.
	 * AbstractResponseHandler calls handleEntity only for statuses below 300 and throws
	 * HttpResponseException for the rest.
	 */
	private class ResponseHandler extends AbstractResponseHandler<Map<String, String>> {

		@Override
		public Map<String, String> handleEntity(HttpEntity entity) throws IOException {
			return parseSuccessResponseBody(entity, logMessageBuilder);
		}
		
	}
	
	private Map<String, String> callRaw() throws IOException {
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(customerId));
		// When useCache is false, the object cache is skipped and no-cache headers are added, so
		// the value comes fresh from the service.
		if (!useCache) {
			RequestHelper.createNoCacheHeaders(httpRequest);
		}
		return httpclient.execute(httpRequest, responseHandler);		
	}
	
	public Map<String, String> callFailFast() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
		try {
			boolean useObjectCache = useCache && objectCache != null;
			// getIfPresent returns null on a miss, and that null sends control into the fetch
			// below.
			Map<String, String> config = useObjectCache ? objectCache.getIfPresent(customerId) : null;
			if (config == null) {
				config = callRaw();
				// The map is only written when the object cache is in use. If two calls miss at
				// the same time, both fetch and the later put wins.
				if (useObjectCache) {
					objectCache.put(customerId, config);
				}
			}
			return config;
		} catch (IOException | RuntimeException e) {
			logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
			// Reached only if logThenThrowNotFoundOrOther returns normally. It also lets the
			// method compile, since this path has no return.
			throw new RuntimeException(e);
		}
	}

}
