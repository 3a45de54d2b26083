/*
 * Drives each write of WriteableCustomerConfigClient against the stub and checks the result
 * through reads on the same or a fresh client. It pins down which failure gives which exception:
 * unknown customer, hostname or instance gives NotFoundCustomerConfigException, a duplicate
 * AlreadyExistsCustomerConfigException, and a refused login or removing the mapping of an unknown
 * customer OtherCustomerConfigException.
 */
package com.quabelor.customerconfig.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelor.customerconfig.client.domain.HostnamePrefixStatus;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Each write of WriteableCustomerConfigClient, through WriteableCustomerConfigClientImpl against the
 * stand-in.
 */
class WriteJobsTest extends StandInTest {

    @Test
    void setConfigsAreSeenByCachedReads() throws Exception {
        WriteableCustomerConfigClient client = writer();
        String customerId = newCustomer(client);
        // A new customer starts with an empty config map, and this read happens before any write.
        assertEquals(Map.of(), client.getEffectiveCustomerConfigs(customerId));

        // The write returns the configs now in effect.
        assertEquals(Map.of("theme", "dark"), client.setEffectiveCustomerConfigs(customerId, Map.of("theme", "dark")));

        // The empty map was read before the write, yet this read is expected to return the written
        // value.
        assertEquals(Map.of("theme", "dark"), client.getEffectiveCustomerConfigs(customerId));
        assertThrows(NotFoundCustomerConfigException.class, () -> client.setEffectiveCustomerConfigs("unknown", Map.of("a", "b")));
    }

    @Test
    void deletesConfigKeys() throws Exception {
        WriteableCustomerConfigClient client = writer();
        String customerId = newCustomer(client);
        client.setEffectiveCustomerConfigs(customerId, Map.of("a", "1", "b", "2", "c", "3"));

        // Only the listed keys are removed; c stays.
        client.deleteCustomerConfigValues(customerId, List.of("a", "b"));

        assertEquals(Map.of("c", "3"), client.getEffectiveCustomerConfigs(customerId));
        assertThrows(NotFoundCustomerConfigException.class, () -> client.deleteCustomerConfigValues("unknown", List.of("a")));
    }

    @Test
    void createsPatchesAndDeletesInventory() throws Exception {
        WriteableCustomerConfigClient client = writer();
        // A fixed id rather than newCustomer, so the second create with the same id meets the
        // duplicate.
        client.createInventory("inventory1", "na", "prod", "Before", "env");
        assertThrows(AlreadyExistsCustomerConfigException.class,
                () -> client.createInventory("inventory1", "na", "prod", "Again", "env"));
        assertTrue(client.doesCustomerExist("inventory1"));

        client.patchInventory("inventory1", "eu", "test", "After", "env2");
        // Read through the NoCache listing so the patched name is seen.
        assertEquals("After", client.getCustomerSummariesNoCache().stream()
                .filter(s -> s.getCustomerId().equals("inventory1")).findFirst().orElseThrow().getCustomerName());
        assertThrows(NotFoundCustomerConfigException.class, () -> client.patchInventory("unknown", "na", "prod", "x", "y"));

        client.deleteInventory("inventory1");
        assertFalse(client.doesCustomerExist("inventory1"));
        // A second delete finds nothing and throws.
        assertThrows(NotFoundCustomerConfigException.class, () -> client.deleteInventory("inventory1"));
    }

    @Test
    void setsAndDeletesInstanceMapping() throws Exception {
        WriteableCustomerConfigClient client = writer();
        String customerId = newCustomer(client);

        client.setCustomerInstanceMapping(customerId, "prod", "eu1");
        // A null instance name still finds the customer's mapping.
        assertEquals("eu1", client.getCustomerInstance(customerId, null).orElseThrow().getInstance());
        assertThrows(NotFoundCustomerConfigException.class, () -> client.setCustomerInstanceMapping(customerId, "prod", "unknown"));

        client.deleteCustomerInstanceMapping(customerId);
        // After deletion the customer still has an instance record, whose instance is null, rather
        // than an empty Optional.
        assertNull(client.getCustomerInstance(customerId, null).orElseThrow().getInstance());
        // Removing the mapping of an unknown customer is expected as OtherCustomerConfigException,
        // not the NotFound the other writes give.
        assertThrows(OtherCustomerConfigException.class, () -> client.deleteCustomerInstanceMapping("unknown"));
    }

    @Test
    void createsAndDeletesHostname() throws Exception {
        WriteableCustomerConfigClient client = writer();
        String customerId = newCustomer(client);

        client.createHostname(customerId, "created.example.com", "web.na1.example.com");
        // Creating created.example.com makes the prefix created unavailable.
        assertEquals(HostnamePrefixStatus.NOT_AVAILABLE, client.getHostnamePrefixStatus("created"));
        assertThrows(AlreadyExistsCustomerConfigException.class,
                () -> client.createHostname(customerId, "created.example.com", "web.na1.example.com"));

        client.deleteHostname("created.example.com");
        // a new client, as the first one's HTTP cache still holds the earlier answer
        assertEquals(HostnamePrefixStatus.AVAILABLE, reader().getHostnamePrefixStatus("created"));
        // Deleting a hostname that is already gone throws.
        assertThrows(NotFoundCustomerConfigException.class, () -> client.deleteHostname("created.example.com"));
    }

    @Test
    void updatesHostnamePrefix() throws Exception {
        WriteableCustomerConfigClient client = writer();
        String customerId = newCustomer(client);
        client.createHostname(customerId, "old.example.com", "web.na1.example.com");
        client.createHostname(customerId, "other.example.com", "web.na1.example.com");

        // The full old hostname is passed first and the new prefix alone second; afterwards
        // renamed is taken and old is free.
        client.updateHostnamePrefix("old.example.com", "renamed");
        assertEquals(HostnamePrefixStatus.NOT_AVAILABLE, client.getHostnamePrefixStatus("renamed"));
        assertEquals(HostnamePrefixStatus.AVAILABLE, client.getHostnamePrefixStatus("old"));
        // other is already taken by the second hostname, so the rename clashes.
        assertThrows(AlreadyExistsCustomerConfigException.class, () -> client.updateHostnamePrefix("renamed.example.com", "other"));
        // old.example.com no longer exists after the rename.
        assertThrows(NotFoundCustomerConfigException.class, () -> client.updateHostnamePrefix("old.example.com", "again"));
    }

    @Test
    void writeWithWrongPasswordFails() throws Exception {
        WriteableCustomerConfigClient client = writer("wrong");

        assertThrows(OtherCustomerConfigException.class, () -> client.createInventory("refused", "na", "prod", "x", "y"));
        // The refused create left no customer behind.
        assertFalse(client.doesCustomerExist("refused"));
    }
}
