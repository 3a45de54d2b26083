/*
 * Checks that CustomerConfigClientProperties has the expected defaults, that its setters throw
 * IllegalArgumentException on out-of-range or malformed values while keeping the value set before,
 * and that building a WriteableCustomerConfigClientImpl fails when the basic-auth password is
 * null.
 */
package com.quabelor.customerconfig.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CustomerConfigClientPropertiesTest {

    @Test
    void defaultsAreReadFromClientProperties() {
        CustomerConfigClientProperties properties = new CustomerConfigClientProperties();

        assertEquals("http://localhost", properties.getServiceURL());
        // Only a leading three-part number is checked, so any suffix after the third number also
        // passes; the version itself is given as the failure message so a mismatch shows what was
        // read.
        assertTrue(properties.getClientVersion().matches("\\d+\\.\\d+\\.\\d+.*"), properties.getClientVersion());
    }

    @Test
    void settersRejectInvalidValuesAndKeepThePreviousOne() {
        CustomerConfigClientProperties properties = new CustomerConfigClientProperties();
        // Valid values are set first, including the top port 65535 and zero cache entries, so the
        // later rejected calls can be shown to leave them in place.
        properties.setServiceURL("http://config.example.com");
        properties.setServicePort(65535);
        properties.setMaxCacheEntries(0);

        // The tests expect an https URL to be rejected just like null.
        assertThrows(IllegalArgumentException.class, () -> properties.setServiceURL("https://config.example.com"));
        assertThrows(IllegalArgumentException.class, () -> properties.setServiceURL(null));
        // 0 and 65536 lie just outside the port range whose top, 65535, was accepted above.
        assertThrows(IllegalArgumentException.class, () -> properties.setServicePort(0));
        assertThrows(IllegalArgumentException.class, () -> properties.setServicePort(65536));
        assertThrows(IllegalArgumentException.class, () -> properties.setConnectTimeout(0));
        assertThrows(IllegalArgumentException.class, () -> properties.setCacheLifeTime(-1));
        assertThrows(IllegalArgumentException.class, () -> properties.setFallbackDir(null));
        // A blank path string is rejected like a null folder.
        assertThrows(IllegalArgumentException.class, () -> properties.setFallbackDirPath(" "));
        assertEquals("http://config.example.com", properties.getServiceURL());
        assertEquals(65535, properties.getServicePort());
    }

    @Test
    void writeableClientNeedsBothBasicAuthCredentials() {
        WriteableCustomerConfigClientProperties properties = new WriteableCustomerConfigClientProperties();
        properties.setBasicAuth("writer", null);

        // setBasicAuth accepted the null password above; the failure is expected only when the
        // client is built, as a NullPointerException.
        assertThrows(NullPointerException.class, () -> new WriteableCustomerConfigClientImpl(properties));
    }
}
