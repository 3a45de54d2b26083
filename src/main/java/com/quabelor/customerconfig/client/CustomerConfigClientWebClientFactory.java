/*
 * Builds the pair of Apache HttpClient instances that customer config requests go through, along
 * with the service base URL and, for writeable settings, a source of basic-auth headers. The
 * constructor checks the properties first; ClientBuilderHelper then creates one builder wired with
 * a two-level cache (memory first, files on disk as the fallback), a circuit breaker and a pooled
 * connection manager. buildClient finishes that same builder twice, once with normal timeouts and
 * once with slow-route timeouts. Every request gets a User-Agent default header and passes through
 * an error response interceptor added last.
 */
package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.command.util.RequestHelper;
import com.quabelor.customerconfig.client.command.util.UrlUtils;
import com.quabelor.customerconfig.client.http.ClientAuthProvider;
import com.quabelor.customerconfig.client.http.ErrorResponseInterceptor;
import com.quabelor.customerconfig.client.http.FallbackCachingHttpClients;
import com.quabelor.customerconfig.client.http.FallbackHttpCacheStorage;
import com.quabelor.customerconfig.client.http.FileHttpCacheStorage;
import com.quabelor.customerconfig.client.http.QuietHttpCacheStorage;
import com.quabelor.customerconfig.client.http.metric.FallbackCircuitBreaker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.cache.BasicHttpCacheStorage;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;

public class CustomerConfigClientWebClientFactory {

    /**
     * A single static instance is shared by every factory and by both clients it builds.
     */
    private static final ErrorResponseInterceptor errorResponseInterceptor = new ErrorResponseInterceptor();

    final String baseUrl;
    final HttpClient client;
    final HttpClient slowClient;
    /**
     * Null unless the properties are WriteableCustomerConfigClientProperties; applyAuth depends on
     * it being set.
     */
    private final ClientAuthProvider clientAuthProvider;

    public HttpClient getClient() {
        return this.client;
    }

    public HttpClient getSlowClient() {
        return this.slowClient;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public CustomerConfigClientWebClientFactory(final CustomerConfigClientProperties properties) {
        // Passes null as the extra request interceptor.
        this(properties, null);
    }

    /**
     * Package-private so that same-package code can supply a request interceptor, which is added
     * first on each client build.
     */
    CustomerConfigClientWebClientFactory(
            final CustomerConfigClientProperties properties,
            final HttpRequestInterceptor requestInterceptor) {
        if (properties == null) {
            throw new NullPointerException("properties must be defined");
        }
        // Write-capable settings must carry both credentials; a missing one throws
        // NullPointerException before any HTTP client is built.
        if (properties instanceof WriteableCustomerConfigClientProperties) {
            final WriteableCustomerConfigClientProperties propertiesForWrites = (WriteableCustomerConfigClientProperties) properties;
            if (propertiesForWrites.getBasicAuthUsername() == null) {
                throw new NullPointerException("basic auth username must be defined");
            }
            if (propertiesForWrites.getBasicAuthPassword() == null) {
                throw new NullPointerException("basic auth password must be defined");
            }
            this.clientAuthProvider = ClientAuthProvider.forBasicAuth(
                    propertiesForWrites.getBasicAuthUsername(),
                    propertiesForWrites.getBasicAuthPassword());
        } else {
            this.clientAuthProvider = null;
        }

        // Both clients are finished from one builder, so the connection manager, cache storage and
        // circuit breaker passed in baseClientBuilder are the same objects for both. Only the
        // request config and the headers set in each buildClient call differ.
        ClientBuilderHelper builderHelper = new ClientBuilderHelper(properties);
        HttpClientBuilder baseClientBuilder = builderHelper.baseClientBuilder();
        this.client = buildClient(baseClientBuilder, builderHelper, false, requestInterceptor, properties);
        this.slowClient = buildClient(baseClientBuilder, builderHelper, true, requestInterceptor, properties);
        this.baseUrl = UrlUtils.buildBaseUrl(properties);
    }

    /**
     * Call only on a factory built from writeable properties, since clientAuthProvider is null
     * otherwise. setHeader replaces any existing Authorization header on the message.
     */
    public void applyAuth(AbstractHttpMessage httpMessage) {
        httpMessage.setHeader("Authorization", this.clientAuthProvider.getAuthHeaderValue());
    }

    private static final CloseableHttpClient buildClient(
            final HttpClientBuilder baseClientBuilder,
            final ClientBuilderHelper builderHelper,
            final boolean slow,
            final HttpRequestInterceptor requestInterceptor,
            final CustomerConfigClientProperties properties) {
        // Capacity 1 because the User-Agent header is the only default header.
        List<Header> headers = new ArrayList<>(1);
        headers.add(new BasicHeader("User-Agent", RequestHelper.buildUserAgentString(properties)));
        return baseClientBuilder
                .setDefaultRequestConfig(builderHelper.requestConfig(slow))
                .addInterceptorFirst(requestInterceptor)
                .setDefaultHeaders(headers)
                .addInterceptorLast(errorResponseInterceptor)
                .build();
    }

    private static class ClientBuilderHelper {

        private final CustomerConfigClientProperties properties;

        public ClientBuilderHelper(final CustomerConfigClientProperties properties) {
            this.properties = properties;
        }

        public HttpClientBuilder baseClientBuilder() {
            CacheConfig cacheConfig = cacheConfig();
            return FallbackCachingHttpClients.custom()
                    .setFallbackHttpCacheStorage(httpCacheStorage(cacheConfig))
                    .setFallbackCircuitBreaker(fallbackCircuitBreaker())
                    .setCacheConfig(cacheConfig)
                    .setConnectionManager(connectionManager());
        }

        public RequestConfig requestConfig(final boolean slow) {
            // The slow route multiplies only the connect and socket timeouts. With the defaults of
            // 4000 ms and a factor of 6, these become 24000 ms, while the connection request
            // timeout stays at 4000 ms.
            final int timeoutFactor = slow ? this.properties.getSlowRouteTimeoutFactor() : 1;
            return RequestConfig.custom()
                    .setConnectionRequestTimeout(this.properties.getConnectionRequestTimeout())
                    .setConnectTimeout(this.properties.getConnectTimeout() * timeoutFactor)
                    .setSocketTimeout(this.properties.getSocketTimeout() * timeoutFactor)
                    .setExpectContinueEnabled(true)
                    .build();
        }

        private CacheConfig cacheConfig() {
            // Heuristic caching allows responses without explicit freshness headers to be cached,
            // using cacheLifeTime (default 180 s) as their default lifetime. maxObjectSize caps
            // each cached body, 1,000,000 bytes by default.
            return CacheConfig.custom()
                    .setMaxCacheEntries(this.properties.getMaxCacheEntries())
                    .setMaxObjectSize(this.properties.getMaxObjectSize())
                    .setHeuristicCachingEnabled(true)
                    .setHeuristicDefaultLifetime(this.properties.getCacheLifeTime())
                    .setHeuristicCoefficient(1.0f)
                    .build();
        }

        private HttpClientConnectionManager connectionManager() {
            // By default the pool holds 25 connections overall and 20 per route; a connection idle
            // for more than 5000 ms is validated before it is reused.
            final PoolingHttpClientConnectionManager poolingManager = new PoolingHttpClientConnectionManager();
            poolingManager.setMaxTotal(this.properties.getMaxTotalConnection());
            poolingManager.setDefaultMaxPerRoute(this.properties.getMaxConnectionPerRoute());
            poolingManager.setValidateAfterInactivity(5_000);
            return poolingManager;
        }

        private FallbackHttpCacheStorage httpCacheStorage(final CacheConfig cacheConfig) {
            // Memory storage comes first. The file storage under getFallbackDir keeps entries for
            // fallbackLifeTimeInDay days converted to milliseconds, and it is wrapped in
            // QuietHttpCacheStorage and tagged with the CACHE_GETFALLBACK log action.
            return new FallbackHttpCacheStorage(
                    new BasicHttpCacheStorage(cacheConfig),
                    new QuietHttpCacheStorage(
                            new FileHttpCacheStorage(
                                    this.properties.getFallbackDir(),
                                    TimeUnit.DAYS.toMillis(this.properties.getFallbackLifeTimeInDay())),
                            LogMessageBuilder.Action.CACHE_GETFALLBACK));
        }

        private FallbackCircuitBreaker fallbackCircuitBreaker() {
            // Argument order matters: error percentage, sleep duration in ms, volume threshold,
            // then window in ms. The defaults are 50, 180000, 20 and 60000.
            return new FallbackCircuitBreaker(
                    this.properties.getCircuitBreakerErrorThresholdPercentage(),
                    this.properties.getCircuitBreakerSleepDuration(),
                    this.properties.getCircuitBreakerVolumeThreshold(),
                    this.properties.getCircuitBreakerWindowThreshold());
        }

    }

}
