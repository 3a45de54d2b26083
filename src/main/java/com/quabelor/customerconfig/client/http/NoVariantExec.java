/*
 * Wraps another ClientExecChain stage and removes every Vary header from the responses it returns.
 * Route, request and context go to the backend unchanged; only the response headers are changed.
 * Without Vary, a caching layer that gets the response afterwards sees one representation per URL,
 * which fits FileHttpCacheStorage keeping one file per key.
 */
package com.quabelor.customerconfig.client.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;

// Do not support additional responses for remote cache entries which may require the Vary header (Last-Modified and Etag headers are quite safe in practice though)
public class NoVariantExec implements ClientExecChain {
    private final ClientExecChain backend;

    public NoVariantExec(ClientExecChain backend) {
        // A null backend is rejected when the chain is built rather than on the first request.
        if (backend == null) {
            throw new NullPointerException("backend must be defined");
        }
        this.backend = backend;
    }

    @Override
    public CloseableHttpResponse execute(HttpRoute route, HttpRequestWrapper httpRequestWrapper, HttpClientContext httpClientContext, HttpExecutionAware httpExecutionAware) throws IOException, HttpException {
        CloseableHttpResponse response = backend.execute(route, httpRequestWrapper, httpClientContext, httpExecutionAware);
        // Removes all Vary headers, however many there are; the response is otherwise returned as
        // is.
        response.removeHeaders(HttpHeaders.VARY);
        return response;
    }
}
