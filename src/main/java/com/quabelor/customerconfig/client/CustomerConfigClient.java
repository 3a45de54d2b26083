package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.command.XmCustomerInstance;
import com.quabelor.customerconfig.client.domain.HostnamePrefixStatus;
import com.quabelor.customerconfig.client.domain.Instance;
import com.quabelor.customerconfig.client.domain.customer.CustomerSummary;
import com.quabelor.customerconfig.client.domain.dbrepgroup.DbRepGroup;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The contract for access to persisted customer configuration data.
 */
public interface CustomerConfigClient {

    /**
     * Gets effective value of the provided config name for the specified
     * customer.
     *
     * @param customerId
     *            The id of the customer
     * @param configName
     *            The name of the config to get the value for
     * @return An Optional containing the effective value, or an empty Optional
     *         if the config value could not found
     * @throws NotFoundCustomerConfigException
     *             If the customer being requested does not exist
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public Optional<String> getEffectiveCustomerConfigValue(String customerId, String configName)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * Gets effective values of all the config names for the specified customer.
     *
     * @param customerId
     *            The id of the customer
     * @return A map of the effective values, or an empty map if no config
     *         values can be found
     * @throws NotFoundCustomerConfigException
     *             If the customer being requested does not exist
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public Map<String, String> getEffectiveCustomerConfigs(String customerId)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * Gets effective values for the provided config for all the customers.
     *
     * @param configName
     *            The name of the config to get values for
     * @return An map of customer ids to effective values for all customers that
     *         have a value, or an empty map if no values are found for any
     *         customer
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public Map<String, String> getEffectiveValuesForAllCustomers(String configName)
            throws OtherCustomerConfigException;

    /**
     * Gets information about the specified hostname prefix.
     *
     * @param hostnamePrefix
     *            The hostname prefix
     * @return An object containing the hostname prefix status
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public HostnamePrefixStatus getHostnamePrefixStatus(String hostnamePrefix) throws OtherCustomerConfigException;

    /**
     * Gets an object containing information about the specified customer xM
     * instance.
     *
     * @param customerId
     *            The id of the customer of the instance
     * @param instanceName
     *            The name of the instance
     * @return An Optional containing the instance, or an empty Optional if the
     *         customer does not have xM instance
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public Optional<XmCustomerInstance> getCustomerInstance(String customerId, String instanceName)
            throws OtherCustomerConfigException;

    /**
     * Gets an object containing lightweight information about xM instances.
     *
     * @param name
     *            The name of the instance
     * @return An Optional containing the instance, or an empty Optional if the
     *         instance can't be found
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    Optional<Instance> getInstanceNoCache(String name) throws OtherCustomerConfigException;

    /**
     * Gets an object representing the specified DB replication group.
     *
     * @param dbRepGroupName
     *            The name of the DB replication group to retrieve
     * @return An Optional containing the DB rep group, or an empty Optional if
     *         the DB rep group couldn't be found
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public Optional<DbRepGroup> getDbRepGroupNoCache(String dbRepGroupName) throws OtherCustomerConfigException;

    /**
     * Gets whether the specified customer exists in the source data.
     *
     * @param customerId
     *            The id of the customer
     * @return True if and only if the customer exists
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public boolean doesCustomerExist(String customerId) throws OtherCustomerConfigException;

    /**
     * Gets a list of customer summary objects representing all customers.
     *
     * @return The customer list, may be empty
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public List<CustomerSummary> getCustomerSummaries() throws OtherCustomerConfigException;

    /**
     * Gets a list of customer summary objects representing all customers but
     * does not cache the result.
     *
     * @return The customer list, may be empty
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public List<CustomerSummary> getCustomerSummariesNoCache() throws OtherCustomerConfigException;

    /**
     * Reads the lastUpdated for all customer summaries and returns the newest
     * one.
     *
     * @return The lastUpdated time from the newest customer summary
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public long getCustomerSummariesLastUpdatedNoCache() throws OtherCustomerConfigException;

    /**
     * Returns the hostname for the specified service for the specified
     * customer.
     *
     * @param customerId
     *            The id of the customer
     * @param serviceName
     *            The name of the service
     * @return The hostname
     * @throws NotFoundCustomerConfigException
     *             If the service doesn't exist for the customer
     * @throws OtherCustomerConfigException
     *             For all other exceptions
     */
    public String getServiceHostname(String customerId, String serviceName)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

}
