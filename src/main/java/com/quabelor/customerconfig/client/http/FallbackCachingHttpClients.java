package com.quabelor.customerconfig.client.http;

import com.quabelor.customerconfig.client.http.metric.FallbackCircuitBreaker;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.cache.Resource;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.cache.CachingHttpClientBuilder;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HTTP;

/**
 * Builds caching HttpClients whose GETs are answered from the fallback storage while the service
 * fails or the circuit is open.
 */
public final class FallbackCachingHttpClients {

    private FallbackCachingHttpClients() {
    }

    public static Builder custom() {
        return new Builder();
    }

    /**
     * Every client built by one builder shares its fallback storage and circuit breaker.
     */
    public static class Builder extends CachingHttpClientBuilder {

        private FallbackHttpCacheStorage fallbackHttpCacheStorage;
        private FallbackCircuitBreaker fallbackCircuitBreaker;

        /**
         * Also the storage of the HTTP cache itself.
         */
        public Builder setFallbackHttpCacheStorage(final FallbackHttpCacheStorage fallbackHttpCacheStorage) {
            this.fallbackHttpCacheStorage = fallbackHttpCacheStorage;
            setHttpCacheStorage(fallbackHttpCacheStorage);
            return this;
        }

        public Builder setFallbackCircuitBreaker(final FallbackCircuitBreaker fallbackCircuitBreaker) {
            this.fallbackCircuitBreaker = fallbackCircuitBreaker;
            return this;
        }

        /**
         * The caching step runs above the fallback step, which wraps the main exec.
         */
        @Override
        protected ClientExecChain decorateMainExec(final ClientExecChain mainExec) {
            return super.decorateMainExec(
                    new FallbackExec(new NoVariantExec(mainExec), fallbackHttpCacheStorage, fallbackCircuitBreaker));
        }
    }

    /**
     * Marks each answer of the backend on the circuit breaker: an IOException or a status of 500 and
     * up is a failure, anything else a success. On a failure, or while the circuit refuses the
     * request, a GET is answered from the fallback entry when there is one.
     */
    static final class FallbackExec implements ClientExecChain {

        private final ClientExecChain backend;
        private final FallbackHttpCacheStorage storage;
        private final FallbackCircuitBreaker circuitBreaker;

        FallbackExec(final ClientExecChain backend, final FallbackHttpCacheStorage storage, final FallbackCircuitBreaker circuitBreaker) {
            this.backend = backend;
            this.storage = storage;
            this.circuitBreaker = circuitBreaker;
        }

        @Override
        public CloseableHttpResponse execute(
                final HttpRoute route,
                final HttpRequestWrapper request,
                final HttpClientContext context,
                final HttpExecutionAware execAware) throws IOException, HttpException {
            if (!circuitBreaker.allowRequest()) {
                return fallbackOrThrow(request, new IOException("Circuit open, request not sent: " + request.getRequestLine()));
            }
            final CloseableHttpResponse response;
            try {
                response = backend.execute(route, request, context, execAware);
            } catch (IOException e) {
                circuitBreaker.markFailure();
                return fallbackOrThrow(request, e);
            }
            if (response.getStatusLine().getStatusCode() < HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                circuitBreaker.markSuccess();
                return response;
            }
            circuitBreaker.markFailure();
            final CloseableHttpResponse fallbackResponse = fallbackResponse(request);
            if (fallbackResponse == null) {
                return response;
            }
            response.close();
            return fallbackResponse;
        }

        private CloseableHttpResponse fallbackOrThrow(final HttpRequestWrapper request, final IOException exception) throws IOException {
            final CloseableHttpResponse fallbackResponse = fallbackResponse(request);
            if (fallbackResponse == null) {
                throw exception;
            }
            return fallbackResponse;
        }

        /**
         * The key is the request's path and query, which the file storage reduces to the same name
         * as the cache's key for the request. Null for anything but a GET or without an entry.
         */
        private CloseableHttpResponse fallbackResponse(final HttpRequestWrapper request) throws IOException {
            if (!HttpGet.METHOD_NAME.equals(request.getRequestLine().getMethod())) {
                return null;
            }
            final HttpCacheEntry entry = storage.getFallbackEntry(request.getRequestLine().getUri());
            if (entry == null) {
                return null;
            }
            final FallbackResponse response = new FallbackResponse(entry.getStatusLine());
            response.setHeaders(entry.getAllHeaders());
            final Resource resource = entry.getResource();
            if (resource != null) {
                final BasicHttpEntity entity = new BasicHttpEntity();
                entity.setContent(resource.getInputStream());
                entity.setContentLength(resource.length());
                entity.setContentType(entry.getFirstHeader(HTTP.CONTENT_TYPE));
                response.setEntity(entity);
            }
            return response;
        }
    }

    /**
     * A response built from a cache entry; its body is in memory, so there is nothing to close.
     */
    private static final class FallbackResponse extends BasicHttpResponse implements CloseableHttpResponse {

        FallbackResponse(final StatusLine statusLine) {
            super(statusLine);
        }

        @Override
        public void close() {
        }
    }
}
