package com.quabelor.customerconfig.client.domain.customer;

import com.quabelor.customerconfig.client.domain.Instance;
import com.quabelor.customerconfig.client.domain.dbrepgroup.DbRepGroup;

/**
 * One customer in the summary listing. The instance and its DB replication group are null while the
 * customer is mapped to none.
 */
public class CustomerSummary {

    private String customerId;
    private String customerName;
    /**
     * Epoch milliseconds of the customer's last change.
     */
    private long lastUpdated;
    private Instance instance;
    private DbRepGroup dbRepGroup;

    public String getCustomerId() {
        return customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Instance getInstance() {
        return instance;
    }

    public DbRepGroup getDbRepGroup() {
        return dbRepGroup;
    }

}
