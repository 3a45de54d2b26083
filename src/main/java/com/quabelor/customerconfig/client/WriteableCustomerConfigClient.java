package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.Collection;
import java.util.Map;

/**
 * Extends {@link CustomerConfigClient} to add methods for making changes to customer configuration & data.
 */
public interface WriteableCustomerConfigClient extends CustomerConfigClient {
    /**
     * Persist the supplied config values for a customer.
     * @param customerId The customerId field of the customer for whom these configs will be set.
     * @param configs The desired key & values for the customer configs.
     * @return The map of configs currently in place for the given customer.
     * @throws NotFoundCustomerConfigException If the customer doesn't exist.
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    Map<String, String> setEffectiveCustomerConfigs(String customerId, Map<String, String> configs)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * Create a new customer.
     * @param customerId The customerId field of the suggested customer.
     * @param region The customer region.
     * @param envType The customer envType.
     * @param customerName The customer name.
     * @param envName The customer envName.
     * @throws AlreadyExistsCustomerConfigException If a customer with this customerId already exists.
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void createInventory(String customerId, String region, String envType, String customerName, String envName)
            throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException;

    /**
     * Update the inventory of an existing customer.
     * @param customerId The customerId field of the customer to update.
     * @param region The customer region.
     * @param envType The customer envType.
     * @param customerName The customer name.
     * @param envName The customer envName.
     * @throws NotFoundCustomerConfigException If the customer does not exist
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void patchInventory(String customerId, String region, String envType, String customerName, String envName)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * Delete a customer.
     * @param customerId The customerId field of the customer to delete.
     * @throws NotFoundCustomerConfigException If the customer does not exist
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void deleteInventory(String customerId) throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * De-register the customer from the current instance & register the customer to the new instance.
     * @param customerId The customerId field for whom this command is intended.
     * @param envType The customer's envType
     * @param instance The name of the instance to which traffic for this client is to route.
     * @throws NotFoundCustomerConfigException If the customer does not exist
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void setCustomerInstanceMapping(String customerId, String envType, String instance)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * De-register the customer from the current instance.
     * @param customerId The customerId field of the customer in question.
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void deleteCustomerInstanceMapping(String customerId) throws OtherCustomerConfigException;

    /**
     * Delete the specified config keys from the customer's config data.
     * @param customerId The customerId field of the customer whose config data is to be pruned.
     * @param keys The key of the config items to be removed from their customer.
     * @throws NotFoundCustomerConfigException If the customer does not exist
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void deleteCustomerConfigValues(String customerId, Collection<String> keys)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * Register a hostname.
     * @param customerId The customerId field of the customer to whom the hostname belongs.
     * @param hostname The full hostname to register.
     * @param targetHostname The full hostname of the target.
     * @throws AlreadyExistsCustomerConfigException If the hostname is already registered.
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void createHostname(String customerId, String hostname, String targetHostname)
            throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException;

    /**
     * Deregister a hostname.
     * @param hostname The full hostname to deregister.
     * @throws NotFoundCustomerConfigException  If the hostname is not registered.
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void deleteHostname(String hostname) throws NotFoundCustomerConfigException, OtherCustomerConfigException;

    /**
     * Update the prefix for a given hostname.
     * @param hostname The full hostname whose prefix is to be updated.
     * @param newPrefix The new prefix to assign to the hostname.
     * @throws AlreadyExistsCustomerConfigException If the new hostname is already registered.
     * @throws NotFoundCustomerConfigException If the hostname is not registered.
     * @throws OtherCustomerConfigException For all other failures, such as network errors and auth problems.
     */
    void updateHostnamePrefix(String hostname, String newPrefix)
            throws AlreadyExistsCustomerConfigException, NotFoundCustomerConfigException, OtherCustomerConfigException;
}
