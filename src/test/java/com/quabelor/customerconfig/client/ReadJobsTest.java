/*
 * Exercises each read of CustomerConfigClient against the stub service, with data put in place
 * through a writer client first. Tests that need customers make fresh ones with newCustomer, so
 * ids never clash between tests sharing one stub. Missing keys or instances are expected as
 * Optional.empty, while unknown customers on config reads throw NotFoundCustomerConfigException.
 */
package com.quabelor.customerconfig.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelor.customerconfig.client.command.XmCustomerInstance;
import com.quabelor.customerconfig.client.domain.HostnamePrefixStatus;
import com.quabelor.customerconfig.client.domain.customer.CustomerSummary;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;

import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Each read of CustomerConfigClient and its Util, through CustomerConfigClientImpl against the stand-in.
 */
class ReadJobsTest extends StandInTest {

    @Test
    void readsConfigsAndSingleValues() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        String customerId = newCustomer(writer);
        writer.setEffectiveCustomerConfigs(customerId, Map.of("theme", "dark", "lang", "en"));
        // A separate reader with its own cache and fallback folder, so the values it sees come
        // from the service.
        CustomerConfigClient client = reader();

        assertEquals(Map.of("theme", "dark", "lang", "en"), client.getEffectiveCustomerConfigs(customerId));
        assertEquals(Optional.of("dark"), client.getEffectiveCustomerConfigValue(customerId, "theme"));
        // A missing key of a known customer is an empty Optional, while an unknown customer throws
        // below.
        assertEquals(Optional.empty(), client.getEffectiveCustomerConfigValue(customerId, "absent"));
        assertThrows(NotFoundCustomerConfigException.class, () -> client.getEffectiveCustomerConfigs("unknown"));
        assertThrows(NotFoundCustomerConfigException.class, () -> client.getEffectiveCustomerConfigValue("unknown", "theme"));
    }

    @Test
    void readsOneValueForAllCustomers() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        String first = newCustomer(writer);
        String second = newCustomer(writer);
        // The key is named after the test, so customers made by other tests never carry it; this
        // third customer has no value for it, which leaves exactly two entries in the expected
        // map.
        newCustomer(writer);
        writer.setEffectiveCustomerConfigs(first, Map.of("readsOneValueForAllCustomers", "1"));
        writer.setEffectiveCustomerConfigs(second, Map.of("readsOneValueForAllCustomers", "2"));

        assertEquals(Map.of(first, "1", second, "2"), reader().getEffectiveValuesForAllCustomers("readsOneValueForAllCustomers"));
    }

    @Test
    void tellsHostnamePrefixStatus() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        writer.createHostname(newCustomer(writer), "taken.example.com", "web.na1.example.com");
        CustomerConfigClient client = reader();

        // A prefix used by an existing hostname is NOT_AVAILABLE, an unused one AVAILABLE, and one
        // with an underscore and capitals INVALID_PREFIX.
        assertEquals(HostnamePrefixStatus.NOT_AVAILABLE, client.getHostnamePrefixStatus("taken"));
        assertEquals(HostnamePrefixStatus.AVAILABLE, client.getHostnamePrefixStatus("free"));
        assertEquals(HostnamePrefixStatus.INVALID_PREFIX, client.getHostnamePrefixStatus("Not_Valid"));
    }

    @Test
    void findsCustomerInstanceByCustomerIdThenInstanceName() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        String customerId = newCustomer(writer);
        writer.setCustomerInstanceMapping(customerId, "prod", "na1");
        CustomerConfigClient client = reader();

        // The mapping set above is found by customer id and instance name; an instance the
        // customer is not mapped to, or an unknown customer, gives an empty Optional rather than
        // an exception.
        XmCustomerInstance instance = client.getCustomerInstance(customerId, "na1").orElseThrow();
        assertEquals(customerId, instance.getCustomerId());
        assertEquals("prod", instance.getEnvType());
        assertEquals("na1", instance.getInstance());
        assertEquals(Optional.empty(), client.getCustomerInstance(customerId, "eu1"));
        assertEquals(Optional.empty(), client.getCustomerInstance("unknown", "na1"));
    }

    @Test
    void readsInstanceAndDbRepGroup() throws Exception {
        CustomerConfigClient client = reader();

        // na1, eu1 and their db rep groups are not created by these tests, so they are expected to
        // exist in the stub from the start.
        assertEquals("na-east", client.getInstanceNoCache("na1").orElseThrow().getDbRepGroup());
        assertEquals(Optional.empty(), client.getInstanceNoCache("unknown"));
        assertEquals("eu-west", client.getDbRepGroupNoCache("eu-west").orElseThrow().getName());
        assertEquals(Optional.empty(), client.getDbRepGroupNoCache("unknown"));
    }

    @Test
    void tellsWhetherCustomerExists() throws Exception {
        String customerId = newCustomer(writer());
        CustomerConfigClient client = reader();

        assertTrue(client.doesCustomerExist(customerId));
        assertFalse(client.doesCustomerExist("unknown"));
    }

    @Test
    void listsCustomerSummariesExpanded() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        String customerId = newCustomer(writer);
        writer.setCustomerInstanceMapping(customerId, "prod", "eu1");
        CustomerConfigClient client = reader();

        // The summary comes expanded: besides the name from createInventory it carries the mapped
        // instance and that instance's db rep group.
        CustomerSummary summary = summaryOf(customerId, client.getCustomerSummaries());
        assertEquals("Name of " + customerId, summary.getCustomerName());
        assertEquals("eu1", summary.getInstance().getName());
        assertEquals("eu-west", summary.getDbRepGroup().getName());

        // Read through the NoCache variant, so the renamed value is seen even though summaries
        // were read just before.
        writer.patchInventory(customerId, "na", "prod", "Renamed", "env");
        assertEquals("Renamed", summaryOf(customerId, client.getCustomerSummariesNoCache()).getCustomerName());
    }

    /**
     * Picks the customer's summary out of the full list, failing the test with
     * NoSuchElementException if it is absent.
     */
    private static CustomerSummary summaryOf(String customerId, java.util.List<CustomerSummary> summaries) {
        return summaries.stream().filter(s -> s.getCustomerId().equals(customerId)).findFirst().orElseThrow();
    }

    @Test
    void readsNewestLastUpdated() throws Exception {
        // Taken before the customer is created, so the service's newest last-updated time must be
        // at least this.
        long before = System.currentTimeMillis();
        newCustomer(writer());

        assertTrue(reader().getCustomerSummariesLastUpdatedNoCache() >= before);
    }

    @Test
    void readsServiceHostnameOfCustomersInstance() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        String customerId = newCustomer(writer);
        writer.setCustomerInstanceMapping(customerId, "prod", "eu1");
        CustomerConfigClient client = reader();

        // For service api and mapped instance eu1 the expected hostname is api.eu1.example.com; an
        // unknown service name throws.
        assertEquals("api.eu1.example.com", client.getServiceHostname(customerId, "api"));
        assertThrows(NotFoundCustomerConfigException.class, () -> client.getServiceHostname(customerId, "absent"));
    }

    @Test
    void utilResetMakesCachedReadsSeeNewValues() throws Exception {
        WriteableCustomerConfigClient writer = writer();
        String customerId = newCustomer(writer);
        writer.setEffectiveCustomerConfigs(customerId, Map.of("theme", "dark"));
        // Declared as the impl, since Util is an inner class reached through an instance of it.
        CustomerConfigClientImpl client = reader();
        assertEquals(Map.of("theme", "dark"), client.getEffectiveCustomerConfigs(customerId));

        writer.setEffectiveCustomerConfigs(customerId, Map.of("theme", "light"));
        // The cached answer still shows dark after the write, as this client has not been told of
        // the change.
        assertEquals(Map.of("theme", "dark"), client.getEffectiveCustomerConfigs(customerId));
        // Resetting the cached configs of this customer makes the next read go back to the
        // service.
        client.new Util().resetCacheEffectiveCustomerConfigs(customerId);

        assertEquals(Map.of("theme", "light"), client.getEffectiveCustomerConfigs(customerId));
    }
}
