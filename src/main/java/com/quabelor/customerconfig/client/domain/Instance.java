package com.quabelor.customerconfig.client.domain;

/**
 * An instance, with the name of its DB replication group.
 */
public class Instance {

    private String name;
    private String dbRepGroup;

    public String getName() {
        return name;
    }

    public String getDbRepGroup() {
        return dbRepGroup;
    }

}
