/*
 * Adds write operations to the read client, each running one command through the inherited factory
 * with callFailFast or call. The two writes that change config values, setting and deleting keys,
 * follow the write with an uncached re-read so the shared effective-config cache drops its entry
 * for that customer. Inventory, instance-mapping and hostname changes leave that cache alone. It
 * is built from the writeable properties type, which adds basic-auth credentials to the base
 * settings.
 */
package com.quabelor.customerconfig.client;

import com.quabelor.customerconfig.client.command.CreateHostnameCommand;
import com.quabelor.customerconfig.client.command.DeleteCustomerCommand;
import com.quabelor.customerconfig.client.command.DeleteCustomerToInstanceMappingCommand;
import com.quabelor.customerconfig.client.command.DeleteHostnameCommand;
import com.quabelor.customerconfig.client.command.DeleteKeysForCustomerCommand;
import com.quabelor.customerconfig.client.command.MapCustomerToInstanceCommand;
import com.quabelor.customerconfig.client.command.RegisterNewCustomerCommand;
import com.quabelor.customerconfig.client.command.SetEffectiveCustomerConfigsCommand;
import com.quabelor.customerconfig.client.command.UpdateHostnamePrefixCommand;
import com.quabelor.customerconfig.client.command.UpdateInventoryCommand;
import com.quabelor.customerconfig.client.exceptions.AlreadyExistsCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.Collection;
import java.util.Map;

public final class WriteableCustomerConfigClientImpl extends InternalCustomerConfigClientImpl
    implements WriteableCustomerConfigClient {

    public WriteableCustomerConfigClientImpl(WriteableCustomerConfigClientProperties properties) {
        // The writeable subtype is still a CustomerConfigClientProperties, so the parent builds
        // the factory and both caches from it.
        super(properties);
    }

    @Override
    public Map<String, String> setEffectiveCustomerConfigs(String customerId, Map<String, String> configs) throws NotFoundCustomerConfigException,
        OtherCustomerConfigException {

        // The result returned to the caller is this command's map, not the uncached re-read.
        Map<String, String> result = new SetEffectiveCustomerConfigsCommand(customerId, configs, this.factory).callFailFast();
        // Runs only after the write succeeded: if the command throws, this line is skipped and the
        // cache entry stays as it was. The re-read map is discarded.
        getEffectiveCustomerConfigsNoCache(customerId);
        return result;
    }

    @Override
    public void createInventory(String customerId, String region, String envType, String customerName, String envName)
            throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException {

        new RegisterNewCustomerCommand(customerId, region, envType, customerName, envName, this.factory).callFailFast();
    }

    @Override
    public void deleteInventory(String customerId) throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        new DeleteCustomerCommand(customerId, this.factory).callFailFast();
    }

    @Override
    public void patchInventory(String customerId, String region, String envType, String customerName, String envName)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {

        new UpdateInventoryCommand(customerId, region, envType, customerName, envName, this.factory).callFailFast();
    }

    @Override
    public void deleteCustomerConfigValues(final String customerId, final Collection<String> keys)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {

        new DeleteKeysForCustomerCommand(customerId, keys, this.factory).callFailFast();
        // Same ordering as setEffectiveCustomerConfigs: the cached entry for the customer is
        // dropped only once the key deletion has gone through.
        getEffectiveCustomerConfigsNoCache(customerId);
    }

    @Override
    public void setCustomerInstanceMapping(String customerId, String envType, String instance)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        // No cache entry is dropped after remapping; cached effective configs for this customer
        // stay until they expire.
        new MapCustomerToInstanceCommand(customerId, envType, instance, this.factory).callFailFast();
    }

    @Override
    public void deleteCustomerInstanceMapping(String customerId) throws OtherCustomerConfigException {
        new DeleteCustomerToInstanceMappingCommand(customerId, this.factory).callFailFast();
    }

    @Override
    public void createHostname(String customerId, String hostname, String targetHostname)
            throws AlreadyExistsCustomerConfigException, OtherCustomerConfigException {

        new CreateHostnameCommand(customerId, hostname, targetHostname, factory).callFailFast();
    }

    @Override
    public void deleteHostname(String hostname) throws NotFoundCustomerConfigException, OtherCustomerConfigException {
        // Runs through call() rather than callFailFast(), as does updateHostnamePrefix below; any
        // result is discarded.
        new DeleteHostnameCommand(hostname, factory).call();
    }

    @Override
    public void updateHostnamePrefix(String hostname, String newPrefix) throws AlreadyExistsCustomerConfigException,
            NotFoundCustomerConfigException, OtherCustomerConfigException {

        // Any value call() returns is discarded; the method reports outcomes only through its
        // declared exceptions.
        new UpdateHostnamePrefixCommand(hostname, newPrefix, factory).call();
    }
}
