/*
 * Resolves the hostname of a named service for a customer's instance via
 * "customer/{customerId}/instance/service-hostname/{serviceName}". The command sends a no-store
 * GET and returns the String produced by BASIC_RESPONSE_HANDLER. Failures go through
 * logThenThrowNotFoundOrOther. The nested GetServiceHostnameCache wraps the command with two
 * Caffeine caches. The first holds results per customer and service for 30 seconds. The second
 * keeps hostname strings for a day, so equal hostnames stored in the first cache share one String
 * object.
 */
package com.quabelor.customerconfig.client.command;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.quabelor.customerconfig.client.CustomerConfigClientWebClientFactory;
import com.quabelor.customerconfig.client.LogMessageBuilder;
import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GetServiceHostnameCommand extends AbstractCommand {

	public static final class GetServiceHostnameCache {
		private final CustomerConfigClientWebClientFactory factory;
		/**
		 * Maps customerId+serviceName to a hostname. Values are soft, so the garbage collector may
		 * reclaim them under memory pressure, and get then treats them as misses.
		 */
		private final Cache<String, String> getServiceHostnameCache;
		// avoid keeping duplicate values in memory by linking both caches because hostnames are often repeated
		private final LoadingCache<String, String> commonHostnameCache;

		public GetServiceHostnameCache(final CustomerConfigClientWebClientFactory factory) {
			this.factory = factory;
			// expire the per-customer cache more frequently than the common cache
			getServiceHostnameCache = Caffeine.newBuilder()
					.expireAfterWrite(30, TimeUnit.SECONDS)
					.softValues()
					.build();
			commonHostnameCache = Caffeine.newBuilder()
					.expireAfterWrite(1, TimeUnit.DAYS)
					.build(key -> key);
		}

		public String get(String customerId, String serviceName) throws NotFoundCustomerConfigException, OtherCustomerConfigException {
			String key = customerId+serviceName;
			String hostname = getServiceHostnameCache.getIfPresent(key);
			if (hostname == null) {
				// On a miss the command's exceptions propagate before anything is stored, so a
				// failed lookup is tried again on the next get.
				hostname = new GetServiceHostnameCommand(customerId, serviceName, factory).call();
				// The per-customer cache receives the shared instance from commonHostnameCache.
				// This call still returns the freshly fetched string, which is equal to it.
				getServiceHostnameCache.put(key, commonHostnameCache.get(hostname));
			}
			return hostname;
		}
	}
	
	private static final Logger LOGGER = LoggerFactory.getLogger(GetServiceHostnameCommand.class);

	private static final String ENDPOINT_PATTERN = "customer/%s/instance/service-hostname/%s";

	private final String customerId;
	private final String serviceName;
	private final CustomerConfigClientWebClientFactory factory;
	private final LogMessageBuilder logMessageBuilder;
	
	public GetServiceHostnameCommand(String customerId, String serviceName, CustomerConfigClientWebClientFactory factory) {
		this.customerId = customerId;
		this.serviceName = serviceName;
		this.factory = factory;
		// Built once for each command. Since the cache creates a new command on every miss, each
		// fetch gets its own log builder.
		this.logMessageBuilder = LogMessageBuilder.builder()
				.withAction(LogMessageBuilder.Action.GET)
				.withOrg(customerId)
				.withKeyValue("serviceName", serviceName)
				.withKeyValue("ccRequestPattern", ENDPOINT_PATTERN);
	}
	
	static String endpoint(String customerId, String serviceName) {
		return String.format(ENDPOINT_PATTERN, UrlUtils.encodePathVar(customerId), UrlUtils.encodePathVar(serviceName));
	}
	
	public String call() throws NotFoundCustomerConfigException, OtherCustomerConfigException {
		HttpClient httpclient = factory.getClient();
		HttpGet httpRequest = new HttpGet(factory.getBaseUrl() + endpoint(customerId, serviceName));
		// Hostname lookups always send no-store headers, and reuse is left to
		// GetServiceHostnameCache.
		RequestHelper.createNoStoreHeaders(httpRequest);
		try {
			String result = httpclient.execute(httpRequest, BASIC_RESPONSE_HANDLER);
			logSuccess(logMessageBuilder, LOGGER);
			return result;
		} catch (IOException | RuntimeException e) {
			logThenThrowNotFoundOrOther(e, logMessageBuilder, LOGGER);
			// Reached only if the helper returns normally. It also satisfies the compiler, since
			// this path has no return.
			throw new RuntimeException(e);
		}
	}

}
