/*
 * Reads customer configuration from a remote service by building one command object per call from
 * the shared web-client factory and running it. Effective configs go through a size-bounded
 * Caffeine cache keyed by customer id, and service hostnames go through a separate cache object
 * built on the same factory. The other lookups call commands directly, some with a cache flag. The
 * NoCache variant of the effective-config read drops the cached entry before fetching, and
 * subclasses reach it and the factory through the protected members. An inner Util class exposes
 * that reset to outside code.
 */
package com.quabelor.customerconfig.client;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.quabelor.customerconfig.client.command.GetCustomerInstanceCommand;
import com.quabelor.customerconfig.client.command.GetCustomerSummariesCommand;
import com.quabelor.customerconfig.client.command.GetCustomerSummariesLastUpdatedCommand;
import com.quabelor.customerconfig.client.command.GetDbRepGroupCommand;
import com.quabelor.customerconfig.client.command.GetEffectiveCustomerConfigsCommand;
import com.quabelor.customerconfig.client.command.GetInstanceCommand;
import com.quabelor.customerconfig.client.command.GetServiceHostnameCommand;
import com.quabelor.customerconfig.client.command.GetValuesForAllCustomersCommand;
import com.quabelor.customerconfig.client.command.HostnamePrefixCommand;
import com.quabelor.customerconfig.client.command.XmCustomerInstance;
import com.quabelor.customerconfig.client.constants.Presence;
import com.quabelor.customerconfig.client.domain.HostnamePrefixStatus;
import com.quabelor.customerconfig.client.domain.Instance;
import com.quabelor.customerconfig.client.domain.customer.CustomerSummary;
import com.quabelor.customerconfig.client.domain.dbrepgroup.DbRepGroup;
import com.quabelor.customerconfig.client.exceptions.NotFoundCustomerConfigException;
import com.quabelor.customerconfig.client.exceptions.OtherCustomerConfigException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

class InternalCustomerConfigClientImpl implements CustomerConfigClient {

    protected final CustomerConfigClientWebClientFactory factory;
    protected final Cache<String, Map<String, String>> getEffectiveCustomerConfigsCache;
    protected final GetServiceHostnameCommand.GetServiceHostnameCache getServiceHostnameCache;

    public InternalCustomerConfigClientImpl(CustomerConfigClientProperties properties) {
        this.factory = new CustomerConfigClientWebClientFactory(properties);
        // Entry count is capped by maxCacheEntries. Entries expire a sixth of the configured
        // lifetime after being written, in whole seconds: a lifetime of 600 gives 100 seconds, and
        // integer division makes any lifetime below 6 give 0. Values are soft references that the
        // garbage collector may reclaim under memory pressure, so a hit is not guaranteed even
        // before expiry.
        this.getEffectiveCustomerConfigsCache = Caffeine.newBuilder()
            .maximumSize(properties.getMaxCacheEntries())
            .expireAfterWrite(properties.getCacheLifeTime()/6L, TimeUnit.SECONDS)
            .softValues()
            .build();
        this.getServiceHostnameCache = new GetServiceHostnameCommand.GetServiceHostnameCache(factory);
    }

    @Override
    public Optional<String> getEffectiveCustomerConfigValue(String customerId, String key) throws NotFoundCustomerConfigException,
        OtherCustomerConfigException {

        // Fetches the whole effective map, cached when possible, and picks one key; the Optional
        // is empty when the key is absent or mapped to null.
        return Optional.ofNullable(getEffectiveCustomerConfigs(customerId).get(key));
    }

    @Override
    public Map<String, String> getEffectiveCustomerConfigs(String customerId) throws NotFoundCustomerConfigException,
        OtherCustomerConfigException {

        // Passes true together with the shared cache, where the NoCache path below passes false
        // and no cache.
        return new GetEffectiveCustomerConfigsCommand(customerId, true, this.factory, getEffectiveCustomerConfigsCache).callFailFast();
    }

    protected Map<String, String> getEffectiveCustomerConfigsNoCache(String customerId) throws NotFoundCustomerConfigException,
        OtherCustomerConfigException {

        // Dropping the cached entry before the uncached fetch means the old map is gone even if
        // the fetch then throws.
        this.getEffectiveCustomerConfigsCache.invalidate(customerId);
        return new GetEffectiveCustomerConfigsCommand(customerId, false, this.factory).callFailFast();
    }

    @Override
    public Map<String, String> getEffectiveValuesForAllCustomers(String key) throws OtherCustomerConfigException {
        return new GetValuesForAllCustomersCommand(key, this.factory).callFailFast();
    }

    @Override
    public HostnamePrefixStatus getHostnamePrefixStatus(String hostnamePrefix) throws OtherCustomerConfigException {
        return new HostnamePrefixCommand(hostnamePrefix, this.factory).call();
    }

    @Override
    public Optional<XmCustomerInstance> getCustomerInstance(String customerId, String hostname) throws OtherCustomerConfigException {
        return new GetCustomerInstanceCommand(hostname, customerId, this.factory).call();
    }

    private List<CustomerSummary> getCustomerSummariesExpanded(boolean useCache) throws OtherCustomerConfigException {
        // Both presence arguments ask for EXPANDED; only the useCache flag differs between the two
        // public summary methods below.
        return new GetCustomerSummariesCommand(Presence.EXPANDED, Presence.EXPANDED, useCache, this.factory).call();
    }

    @Override
    public List<CustomerSummary> getCustomerSummaries() throws OtherCustomerConfigException {
        return getCustomerSummariesExpanded(true);
    }

    @Override
    public List<CustomerSummary> getCustomerSummariesNoCache() throws OtherCustomerConfigException {
        return getCustomerSummariesExpanded(false);
    }

    @Override
    public long getCustomerSummariesLastUpdatedNoCache() throws OtherCustomerConfigException {
        return new GetCustomerSummariesLastUpdatedCommand(this.factory).call();
    }

    @Override
    public Optional<Instance> getInstanceNoCache(String instanceId) throws OtherCustomerConfigException {
        return new GetInstanceCommand(instanceId, this.factory).call();
    }

    @Override
    public Optional<DbRepGroup> getDbRepGroupNoCache(final String dbRepGroupId) throws OtherCustomerConfigException {
        return new GetDbRepGroupCommand(dbRepGroupId, this.factory).call();
    }

    @Override
    public boolean doesCustomerExist(String customerId) throws OtherCustomerConfigException {
        // Queries with a null hostname and the extra false flag, unlike getCustomerInstance; a
        // present result answers true at once.
        Optional<XmCustomerInstance> result = new GetCustomerInstanceCommand(null, customerId, false, factory).call();

        if (result.isPresent()) {
            return true;
        } else {
            try {
                // Confirm the service is reachable before reporting the customer as missing.
                getCustomerSummariesLastUpdatedNoCache();
                return false;
            } catch (OtherCustomerConfigException e) {
                // A failed reachability check becomes a fresh exception with a fixed message, so
                // the caller sees an error instead of a false answer; the original exception is
                // not attached.
                throw new OtherCustomerConfigException("Sanity check during doesCustomerExist failed.");
            }
        }
    }

    @Override
    public String getServiceHostname(String customerId, String serviceName) throws NotFoundCustomerConfigException,
        OtherCustomerConfigException {
        // Delegates to the hostname cache built in the constructor, which was given the same
        // factory.
        return getServiceHostnameCache.get(customerId, serviceName);
    }

    /**
     * Non-static inner class, so an instance needs an enclosing client, e.g. client.new Util();
     * its reset runs against that client's cache.
     */
    public class Util {
        public void resetCacheEffectiveCustomerConfigs(String customerId)
            throws NotFoundCustomerConfigException, OtherCustomerConfigException {

            // The fetched map is discarded; the call is made for its side effect of invalidating
            // this customer's cached entry.
            getEffectiveCustomerConfigsNoCache(customerId);
        }
    }
}
