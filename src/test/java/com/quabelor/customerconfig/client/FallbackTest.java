/*
 * Runs reads while the stub service is stopped, to show when answers come from the fallback folder
 * and when they fail, and checks that an open circuit keeps a client on its fallback copy even
 * after the service is back. The stub is restarted on its old port, since clients built before the
 * stop were pointed at that port.
 */
package com.quabelor.customerconfig.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Reads answered from the file fallback while the stand-in is stopped, and the circuit breaker.
 */
class FallbackTest extends StandInTest {

    private static final Map<String, String> OLD = Map.of("theme", "old");

    @Test
    void readsAreAnsweredFromTheFallbackWhileTheServiceIsDown() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        // neverRead is created but never fetched while the service is up, so no fallback copy
        // exists for it.
        String customerId = newCustomer(writer);
        String neverRead = newCustomer(writer);
        writer.setEffectiveCustomerConfigs(customerId, OLD);
        CustomerConfigClientProperties properties = pointedAtStandIn(new CustomerConfigClientProperties());
        // Kept so a second client can later be given the same fallback folder.
        File fallbackDir = properties.getFallbackDir();
        CustomerConfigClient client = new CustomerConfigClientImpl(properties);
        // This successful read is what leaves a copy in the fallback folder.
        assertEquals(OLD, client.getEffectiveCustomerConfigs(customerId));

        int port = stub.port();
        stub.stop();
        try {
            assertEquals(OLD, client.getEffectiveCustomerConfigs(customerId));
            CustomerConfigClientProperties sameFolder = pointedAtStandIn(new CustomerConfigClientProperties());
            sameFolder.setFallbackDir(fallbackDir);
            // A fresh client, with no HTTP cache of its own, still gets the old value, so the copy
            // is kept in the folder and not only in the first client's memory.
            assertEquals(OLD, new CustomerConfigClientImpl(sameFolder).getEffectiveCustomerConfigs(customerId));

            assertThrows(OtherCustomerConfigException.class, () -> client.getEffectiveCustomerConfigs(neverRead));
            // reader() gets a new, empty fallback folder, so nothing can answer for it while the
            // service is down.
            assertThrows(OtherCustomerConfigException.class, () -> reader().getEffectiveCustomerConfigs(customerId));

            // The 5 ms pause puts the stored copy in the past; with a fallback life time of zero
            // days the read is then expected to fail instead of using it.
            Thread.sleep(5);
            sameFolder.setFallbackLifeTimeInDay(0);
            assertThrows(OtherCustomerConfigException.class,
                    () -> new CustomerConfigClientImpl(sameFolder).getEffectiveCustomerConfigs(customerId));
        } finally {
            // In finally so a failed assertion still brings the stub back on the same port for the
            // other tests of the class.
            stub.start(port);
        }
    }

    @Test
    void openCircuitKeepsReadsFromTheServiceUntilSleepDurationHasPassed() throws Exception {
        String customerId = newCustomer(writer());
        writer().setEffectiveCustomerConfigs(customerId, OLD);
        CustomerConfigClientProperties properties = pointedAtStandIn(new CustomerConfigClientProperties());
        // A cache life time of 0 keeps the later reads from being answered by the ordinary cache,
        // so each one goes to the service or the fallback.
        properties.setCacheLifeTime(0);
        // Volume 2: the first, successful read and the failed read while stopped are two requests
        // in the window, enough to let the failure open the circuit.
        properties.setCircuitBreakerVolumeThreshold(2);
        properties.setCircuitBreakerSleepDuration(1_000);
        CustomerConfigClient client = new CustomerConfigClientImpl(properties);
        assertEquals(OLD, client.getEffectiveCustomerConfigs(customerId));

        int port = stub.port();
        stub.stop();
        // The stopped service fails this read; it is answered from the fallback, and the failure
        // opens the circuit.
        assertEquals(OLD, client.getEffectiveCustomerConfigs(customerId));
        stub.start(port);
        writer().setEffectiveCustomerConfigs(customerId, Map.of("theme", "new"));

        // The service is back with a new value, yet the open circuit keeps this read on the
        // fallback copy.
        assertEquals(OLD, client.getEffectiveCustomerConfigs(customerId));
        // 1100 ms outlasts the 1000 ms sleep duration, so one request is let through and returns
        // the new value.
        Thread.sleep(1_100);
        assertEquals(Map.of("theme", "new"), client.getEffectiveCustomerConfigs(customerId));
    }
}
