package com.quabelor.customerconfig.client.domain;

/**
 * One config pair as it is posted to the service.
 */
public class XmConfig {

    private final String key;
    private final String value;

    public XmConfig(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
