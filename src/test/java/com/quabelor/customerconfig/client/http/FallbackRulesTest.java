/*
 * Unit-tests FallbackCachingHttpClients.FallbackExec and FallbackCircuitBreaker without a network:
 * the backend is a lambda returning a fixed status, and the fallback storage is filled directly
 * with one entry. It checks when a GET is answered from the stored copy, when the backend's
 * response is handed on, when an open circuit throws, and how volume, error percentage, time
 * window and sleep duration decide whether the breaker opens and closes.
 */
package com.quabelor.customerconfig.client.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelor.customerconfig.client.http.metric.FallbackCircuitBreaker;

import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.cache.HttpCacheEntry;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.cache.BasicHttpCacheStorage;
import org.apache.http.impl.client.cache.CacheConfig;
import org.apache.http.impl.client.cache.HeapResource;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class FallbackRulesTest {

    /**
     * The entry is stored under this string and the requests use it as their path, which is how
     * the exec finds the entry.
     */
    private static final String PATH = "/cv/1/effective-customer-configs/c1";

    /**
     * A plain response that also satisfies CloseableHttpResponse, as the backend must return;
     * close has nothing to release.
     */
    private static final class BackendResponse extends BasicHttpResponse implements CloseableHttpResponse {
        BackendResponse(int status) {
            super(HttpVersion.HTTP_1_1, status, "status " + status);
        }

        @Override
        public void close() {
        }
    }

    /**
     * Both tiers are in-memory storages, so each call starts from nothing.
     */
    private static FallbackHttpCacheStorage emptyStorage() {
        return new FallbackHttpCacheStorage(
                new BasicHttpCacheStorage(CacheConfig.DEFAULT), new BasicHttpCacheStorage(CacheConfig.DEFAULT));
    }

    private static FallbackHttpCacheStorage storageWithEntry() throws IOException {
        FallbackHttpCacheStorage storage = emptyStorage();
        // putEntry writes to both tiers, so the entry is also there for getFallbackEntry.
        storage.putEntry(PATH, new HttpCacheEntry(new Date(), new Date(), new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"),
                new Header[0], new HeapResource("kept".getBytes())));
        return storage;
    }

    private static CloseableHttpResponse execute(FallbackCachingHttpClients.FallbackExec exec, String method) throws Exception {
        HttpRequestWrapper request = HttpRequestWrapper.wrap("GET".equals(method) ? new HttpGet(PATH) : new HttpPost(PATH));
        // Route and exec aware are null; the backend lambdas ignore all their arguments.
        return exec.execute(null, request, HttpClientContext.create(), null);
    }

    @Test
    void serverErrorOfGetIsAnsweredFromFallbackAndHandedOnOtherwise() throws Exception {
        // Volume 100 keeps this shared breaker closed over the three calls below, so each one
        // reaches the backend.
        FallbackCircuitBreaker breaker = new FallbackCircuitBreaker(50, 60_000, 100, 60_000);
        FallbackCachingHttpClients.FallbackExec withEntry = new FallbackCachingHttpClients.FallbackExec(
                (route, request, context, aware) -> new BackendResponse(503), storageWithEntry(), breaker);
        FallbackCachingHttpClients.FallbackExec withoutEntry = new FallbackCachingHttpClients.FallbackExec(
                (route, request, context, aware) -> new BackendResponse(500), emptyStorage(), breaker);

        // A 503 for a GET with a stored entry comes back as that entry's 200 and body.
        CloseableHttpResponse fallback = execute(withEntry, "GET");
        assertEquals(200, fallback.getStatusLine().getStatusCode());
        assertEquals("kept", EntityUtils.toString(fallback.getEntity()));
        // A POST gets the backend's 503 handed on unchanged, and so does a GET with no stored
        // entry.
        assertEquals(503, execute(withEntry, "POST").getStatusLine().getStatusCode());
        assertEquals(500, execute(withoutEntry, "GET").getStatusLine().getStatusCode());
    }

    @Test
    void openCircuitWithoutEntryThrows() throws Exception {
        // Volume 1 and one failure: 1 of 1 failed, and 100 >= 50 * 1, so the circuit is open
        // before any request.
        FallbackCircuitBreaker breaker = new FallbackCircuitBreaker(50, 60_000, 1, 60_000);
        breaker.markFailure();
        FallbackCachingHttpClients.FallbackExec exec = new FallbackCachingHttpClients.FallbackExec(
                (route, request, context, aware) -> new BackendResponse(200), storageWithEntry(), breaker);

        // The backend would answer 200, but the open circuit keeps it from being called and the
        // stored copy is returned.
        assertEquals("kept", EntityUtils.toString(execute(exec, "GET").getEntity()));
        // A POST has no stored copy to fall back on, so with the circuit open it throws
        // IOException.
        assertThrows(IOException.class, () -> execute(exec, "POST"));
    }

    @Test
    void circuitOpensOnlyAtVolumeAndErrorPercentageOfTheWindow() throws Exception {
        // Two failures against a volume of 3: a total of 2 is below 3, so it stays closed despite
        // every request failing.
        FallbackCircuitBreaker belowVolume = new FallbackCircuitBreaker(50, 60_000, 3, 60_000);
        belowVolume.markFailure();
        belowVolume.markFailure();
        assertTrue(belowVolume.allowRequest());

        FallbackCircuitBreaker belowPercentage = new FallbackCircuitBreaker(50, 60_000, 3, 60_000);
        // Two successes then one failure: total 3, and 100 < 50 * 3 = 150, so closed; a second
        // failure makes total 4 with 200 >= 200, so it opens.
        belowPercentage.markSuccess();
        belowPercentage.markSuccess();
        belowPercentage.markFailure();
        assertTrue(belowPercentage.allowRequest());
        belowPercentage.markFailure();
        assertFalse(belowPercentage.allowRequest());

        // A 20 ms window: by the second failure, 40 ms later, the first has dropped out, leaving a
        // total of 1, below the volume of 2.
        FallbackCircuitBreaker outsideWindow = new FallbackCircuitBreaker(50, 60_000, 2, 20);
        outsideWindow.markFailure();
        Thread.sleep(40);
        outsideWindow.markFailure();
        assertTrue(outsideWindow.allowRequest());
    }

    @Test
    void trialRequestAfterSleepClosesCircuitOnSuccessAndOpensItAgainOnFailure() throws Exception {
        // Sleep duration 100 ms; one failure at volume 1 opens the circuit at once.
        FallbackCircuitBreaker breaker = new FallbackCircuitBreaker(50, 100, 1, 60_000);
        breaker.markFailure();
        assertFalse(breaker.allowRequest());
        // After 110 ms one trial is let through, and letting it through restarts the sleep, so a
        // second call right after is refused.
        Thread.sleep(110);
        assertTrue(breaker.allowRequest());
        assertFalse(breaker.allowRequest());

        // The trial fails 70 ms in, which restarts the sleep from then: 50 ms later still refused,
        // 110 ms later another trial; without the restart 120 ms would already have passed and the
        // call would pass.
        Thread.sleep(70);
        breaker.markFailure();
        Thread.sleep(50);
        assertFalse(breaker.allowRequest());
        Thread.sleep(60);
        assertTrue(breaker.allowRequest());
        // The trial's success closes the circuit and clears the window, so later requests pass
        // without waiting.
        breaker.markSuccess();
        assertTrue(breaker.allowRequest());
        assertTrue(breaker.allowRequest());
    }
}
