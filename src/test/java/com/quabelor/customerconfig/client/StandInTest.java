/*
 * Shares one service stub among all tests of a subclass, started before the first test and stopped
 * after the last. Clients are pointed at its port and each given a fresh fallback folder under the
 * test's temp directory, so no two clients see each other's fallback copies unless a test hands
 * one folder to both on purpose.
 */
package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.stub.CustomerConfigServiceStub;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the service stand-in once per test class and builds clients that point at it, each with
 * its own fallback folder.
 */
abstract class StandInTest {

    static final String USERNAME = "writer";
    static final String PASSWORD = "secret";
    /**
     * Static, so it feeds both fallback folder names and customer ids with numbers unique across
     * the whole run.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static CustomerConfigServiceStub stub;

    @TempDir
    Path tempDir;

    @BeforeAll
    static void startStandIn() throws IOException {
        stub = new CustomerConfigServiceStub(USERNAME, PASSWORD);
        // Started on port 0; the port actually used is read back through stub.port() when a client
        // is pointed at it.
        stub.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        stub.stop();
    }

    <T extends CustomerConfigClientProperties> T pointedAtStandIn(T properties) {
        properties.setServicePort(stub.port());
        // Each call takes a new number, so clients built from separate calls never share fallback
        // files.
        properties.setFallbackDir(tempDir.resolve("fallback" + COUNTER.incrementAndGet()).toFile());
        return properties;
    }

    CustomerConfigClientImpl reader() {
        return new CustomerConfigClientImpl(pointedAtStandIn(new CustomerConfigClientProperties()));
    }

    /**
     * Takes the password so a test can build a writer with a wrong one.
     */
    WriteableCustomerConfigClientImpl writer(String password) {
        WriteableCustomerConfigClientProperties properties = pointedAtStandIn(new WriteableCustomerConfigClientProperties());
        properties.setBasicAuth(USERNAME, password);
        return new WriteableCustomerConfigClientImpl(properties);
    }

    WriteableCustomerConfigClientImpl writer() {
        return writer(PASSWORD);
    }

    /**
     * Registers a new customer and returns its id.
     */
    static String newCustomer(WriteableCustomerConfigClient writer) throws Exception {
        // The stub keeps customers between the tests of a class, so the counter is what keeps each
        // id new.
        String customerId = "customer" + COUNTER.incrementAndGet();
        writer.createInventory(customerId, "na", "prod", "Name of " + customerId, "env");
        return customerId;
    }
}
