package com.quabelor.customerconfig.client.domain.dbrepgroup;

/**
 * A DB replication group.
 */
public class DbRepGroup {

    private String name;

    public String getName() {
        return name;
    }

}
