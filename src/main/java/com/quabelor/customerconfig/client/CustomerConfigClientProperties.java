/*
 * Holds the settings the customer config client is built from: service location, HTTP cache sizes
 * and lifetime, connection pool limits, timeouts, the on-disk fallback cache, circuit breaker
 * thresholds and User-Agent parts. Two defaults, the service URL and the client version, come from
 * a /client.properties classpath resource read once when the class initializes; the rest are
 * constants. Every field starts at its default, and each setter validates its argument first,
 * throwing IllegalArgumentException and leaving the field unchanged when the check fails.
 * CustomerConfigClientWebClientFactory reads these values through the getters to build its HTTP
 * clients.
 */
package com.quabelor.customerconfig.client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class CustomerConfigClientProperties {

    /**
     * The leading slash makes Class.getResourceAsStream resolve the name from the classpath root
     * rather than relative to this class's package.
     */
    private static final String CLIENT_PROPERTIES_FILE = "/client.properties";
    /**
     * Properties.getProperty returns null for an absent key, so a resource without this entry
     * leaves DEFAULT_SERVICE_URL null.
     */
    private static final String SERVICE_URL_PROPERTY_FIELD = "serviceURL";
    private static final String CLIENT_VERSION_FIELD = "version";
    /**
     * Must stay declared above DEFAULT_SERVICE_URL and DEFAULT_CLIENT_VERSION, because static
     * initializers run in textual order and those two read from this object. A missing or
     * unreadable resource makes class initialization fail, so no instance can then be created.
     */
    private static final Properties CLIENT_PROPERTIES = loadClientProperties();

    /**
     * The service url to be used if a serviceURL is not provided. Reads the
     * default property from /client.properties
     */
    public static final String DEFAULT_SERVICE_URL = CLIENT_PROPERTIES.getProperty(SERVICE_URL_PROPERTY_FIELD);

    /**
     * The service port to be used if a serviceURL is not provided.
     */
    public static final int DEFAULT_SERVICE_PORT = 8080;

    /**
     * The current version of the client being used. Reads the default property
     * from /client.properties.
     */
    public static final String DEFAULT_CLIENT_VERSION = CLIENT_PROPERTIES.getProperty(CLIENT_VERSION_FIELD);

    /**
     * Default http cache max cache entries value.
     */
    public static final int DEFAULT_MAX_CACHE_ENTRIES = 10_000;

    /**
     * Default http cache max object size (in bytes) value.
     */
    public static final int DEFAULT_MAX_OBJECT_SIZE = 1_000_000;

    /**
     * Default http cache life time value (in seconds).
     */
    public static final long DEFAULT_CACHE_LIFETIME = TimeUnit.MINUTES.toSeconds(3);

    /**
     * Default directory path used for http fallbacks.
     */
    public static final String DEFAULT_FALLBACK_DIR_PATH = "./customer-config-client-cache";

    /**
     * Default number of days files are cached for to be used as http fallbacks.
     */
    public static final int DEFAULT_FALLBACK_LIFETIME_IN_DAY = 30;

    /**
     * The default circuit breaker threshold percentage that triggers the
     * fallback behavior.
     */
    public static final int DEFAULT_CIRCUIT_BREAKER_ERROR_THRESHOLD_PERCENTAGE = 50;

    /**
     * The default length of time the circuit breaker waits (in milliseconds)
     * before allowing retry attempts again.
     */
    public static final long DEFAULT_CIRCUIT_BREAKER_SLEEP_DURATION = TimeUnit.MINUTES.toMillis(3);

    /**
     * The default number of requests in a rolling window that will trip the
     * circuit.
     */
    public static final int DEFAULT_CIRCUIT_BREAKER_VOLUME_THRESHOLD = 20;

    /**
     * The default length of time (in milliseconds) where failures trigger the
     * circuit breaker.
     */
    public static final long DEFAULT_CIRCUIT_BREAKER_WINDOW_THRESHOLD = TimeUnit.MINUTES.toMillis(1);

    /**
     * Default max total connections value.
     */
    public static final int DEFAULT_MAX_TOTAL_CONNECTIONS = 25;

    /**
     * Default max connection per route value.
     */
    public static final int DEFAULT_MAX_CONNECTIONS_PER_ROUTE = 20;

    /**
     * Default connection request timeout value (in milliseconds).
     */
    public static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(4);

    /**
     * Default connection timeout value (in milliseconds).
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(4);

    /**
     * Default socket timeout value (in milliseconds).
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(4);

    /**
     * Default slow route timeout factor.
     */
    public static final int DEFAULT_SLOW_ROUTE_TIMEOUT_FACTOR = 6;

    /** Default user agent header value for the service */
    public static final String DEFAULT_USER_AGENT_SERVICE = "unnamed";

    /**
     * Default user agent version for the service
     */
    public static final String DEFAULT_USER_AGENT_SERVICE_VERSION = "unknown";

    /**
     * Null when client.properties has no serviceURL entry; setServiceURL cannot put null back,
     * because it rejects blank values.
     */
    private String serviceURL = DEFAULT_SERVICE_URL;
    private int servicePort = DEFAULT_SERVICE_PORT;
    private int maxCacheEntries = DEFAULT_MAX_CACHE_ENTRIES;
    private int maxObjectSize = DEFAULT_MAX_OBJECT_SIZE;
    /**
     * In seconds, default 180; the factory uses it as the heuristic default lifetime of cached
     * responses.
     */
    private long cacheLifeTime = DEFAULT_CACHE_LIFETIME;
    private int maxTotalConnection = DEFAULT_MAX_TOTAL_CONNECTIONS;
    private int maxConnectionPerRoute = DEFAULT_MAX_CONNECTIONS_PER_ROUTE;
    /**
     * Milliseconds, default 4000; unlike connectTimeout and socketTimeout, it is not multiplied
     * for the slow client.
     */
    private int connectionRequestTimeout = DEFAULT_CONNECTION_REQUEST_TIMEOUT;
    private int connectTimeout = DEFAULT_CONNECTION_TIMEOUT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    /**
     * The factory multiplies connectTimeout and socketTimeout by this value for the slow client,
     * so the default 6 turns 4000 ms into 24000 ms.
     */
    private int slowRouteTimeoutFactor = DEFAULT_SLOW_ROUTE_TIMEOUT_FACTOR;
    private String fallbackDirPath = DEFAULT_FALLBACK_DIR_PATH;
    /**
     * Initialized from fallbackDirPath, so that field must stay declared above this one; both
     * setters then keep the path and the File describing the same directory.
     */
    private File fallbackDir = new File(fallbackDirPath);
    /**
     * The factory converts days to milliseconds for the file cache, so the default 30 becomes
     * 2,592,000,000 ms.
     */
    private int fallbackLifeTimeInDay = DEFAULT_FALLBACK_LIFETIME_IN_DAY;
    private int circuitBreakerErrorThresholdPercentage = DEFAULT_CIRCUIT_BREAKER_ERROR_THRESHOLD_PERCENTAGE;
    /**
     * Milliseconds, like the window threshold below; the default three minutes is 180000 ms.
     */
    private long circuitBreakerSleepDuration = DEFAULT_CIRCUIT_BREAKER_SLEEP_DURATION;
    private int circuitBreakerVolumeThreshold = DEFAULT_CIRCUIT_BREAKER_VOLUME_THRESHOLD;
    private long circuitBreakerWindowThreshold = DEFAULT_CIRCUIT_BREAKER_WINDOW_THRESHOLD;
    private String userAgentService = DEFAULT_USER_AGENT_SERVICE;
    private String userAgentServiceVersion = DEFAULT_USER_AGENT_SERVICE_VERSION;

    public String getServiceURL() {
        return this.serviceURL;
    }

    public void setServiceURL(final String serviceURL) {
        validateNotBlank(serviceURL, "serviceURL");
        if (!serviceURL.startsWith("http://")) {
            throw new IllegalArgumentException("serviceURL must start with 'http://'");
        }
        this.serviceURL = serviceURL;
    }

    /**
     * There is no setter; every instance reports the version read from client.properties, which is
     * null if that key is missing.
     */
    public String getClientVersion() {
        return DEFAULT_CLIENT_VERSION;
    }

    public int getServicePort() {
        return this.servicePort;
    }

    /**
     * Accepts 1 through 65535 inclusive; 0 and 65536 both throw.
     */
    public void setServicePort(final int servicePort) {
        if (servicePort < 1 || servicePort > 65535) {
            throw new IllegalArgumentException("Invalid port");
        }
        this.servicePort = servicePort;
    }

    public int getMaxCacheEntries() {
        return this.maxCacheEntries;
    }

    /**
     * Zero passes the non-negative check, as it does for the other validateNonNegative setters.
     */
    public void setMaxCacheEntries(final int maxCacheEntries) {
        validateNonNegative(maxCacheEntries, "maxCacheEntries");
        this.maxCacheEntries = maxCacheEntries;
    }

    public int getMaxObjectSize() {
        return this.maxObjectSize;
    }

    public void setMaxObjectSize(final int maxObjectSize) {
        validateNonNegative(maxObjectSize, "maxObjectSize");
        this.maxObjectSize = maxObjectSize;
    }

    public long getCacheLifeTime() {
        return this.cacheLifeTime;
    }

    public void setCacheLifeTime(final long cacheLifeTime) {
        validateNonNegative(cacheLifeTime, "cacheLifeTime");
        this.cacheLifeTime = cacheLifeTime;
    }

    public int getMaxTotalConnection() {
        return this.maxTotalConnection;
    }

    /**
     * The lower bound is 1, so neither pool limit can be set to zero.
     */
    public void setMaxTotalConnection(final int maxTotalConnection) {
        validateGreaterThanOrEqualTo(maxTotalConnection, 1, "maxTotalConnection");
        this.maxTotalConnection = maxTotalConnection;
    }

    public int getMaxConnectionPerRoute() {
        return this.maxConnectionPerRoute;
    }

    public void setMaxConnectionPerRoute(final int maxConnectionPerRoute) {
        validateGreaterThanOrEqualTo(maxConnectionPerRoute, 1, "maxConnectionPerRoute");
        this.maxConnectionPerRoute = maxConnectionPerRoute;
    }

    public int getConnectionRequestTimeout() {
        return this.connectionRequestTimeout;
    }

    /**
     * Zero and negative values are rejected for all three timeouts; the smallest accepted value is
     * 1 ms.
     */
    public void setConnectionRequestTimeout(final int connectionRequestTimeout) {
        validateGreaterThanOrEqualTo(connectionRequestTimeout, 1, "connectionRequestTimeout");
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
        validateGreaterThanOrEqualTo(connectTimeout, 1, "connectTimeout");
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return this.socketTimeout;
    }

    public void setSocketTimeout(final int socketTimeout) {
        validateGreaterThanOrEqualTo(socketTimeout, 1, "socketTimeout");
        this.socketTimeout = socketTimeout;
    }

    public int getSlowRouteTimeoutFactor() {
        return this.slowRouteTimeoutFactor;
    }

    /**
     * A factor of 1 gives the slow client the same connect and socket timeouts as the normal one.
     */
    public void setSlowRouteTimeoutFactor(int slowRouteTimeoutFactor) {
        validateGreaterThanOrEqualTo(slowRouteTimeoutFactor, 1, "slowRouteTimeoutFactor");
        this.slowRouteTimeoutFactor = slowRouteTimeoutFactor;
    }

    public String getFallbackDirPath() {
        return this.fallbackDirPath;
    }

    /**
     * Rebuilds the File from the new path so that getFallbackDir and getFallbackDirPath stay
     * consistent.
     */
    public void setFallbackDirPath(final String fallbackDirPath) {
        validateNotBlank(fallbackDirPath, "fallbackDirPath");
        this.fallbackDirPath = fallbackDirPath;
        this.fallbackDir = new File(fallbackDirPath);
    }

    public File getFallbackDir() {
        return this.fallbackDir;
    }

    /**
     * The path string is taken from File.getPath, so a relative File keeps a relative path here.
     */
    public void setFallbackDir(final File fallbackDir) {
        if (fallbackDir == null) {
            throw new IllegalArgumentException("fallbackDir must not be null");
        }
        this.fallbackDir = fallbackDir;
        this.fallbackDirPath = fallbackDir.getPath();
    }

    public int getFallbackLifeTimeInDay() {
        return this.fallbackLifeTimeInDay;
    }

    /**
     * Zero is accepted; the factory then gives the file cache a lifetime of 0 ms.
     */
    public void setFallbackLifeTimeInDay(final int fallbackLifeTimeInDay) {
        validateNonNegative(fallbackLifeTimeInDay, "fallbackLifeTimeInDay");
        this.fallbackLifeTimeInDay = fallbackLifeTimeInDay;
    }

    public int getCircuitBreakerErrorThresholdPercentage() {
        return this.circuitBreakerErrorThresholdPercentage;
    }

    public void setCircuitBreakerErrorThresholdPercentage(final int circuitBreakerErrorThresholdPercentage) {
        validateNonNegative(circuitBreakerErrorThresholdPercentage, "circuitBreakerErrorThresholdPercentage");
        this.circuitBreakerErrorThresholdPercentage = circuitBreakerErrorThresholdPercentage;
    }

    public long getCircuitBreakerSleepDuration() {
        return this.circuitBreakerSleepDuration;
    }

    /**
     * Value is in milliseconds, matching the default.
     */
    public void setCircuitBreakerSleepDuration(final long circuitBreakerSleepDuration) {
        validateNonNegative(circuitBreakerSleepDuration, "circuitBreakerSleepDuration");
        this.circuitBreakerSleepDuration = circuitBreakerSleepDuration;
    }

    public int getCircuitBreakerVolumeThreshold() {
        return this.circuitBreakerVolumeThreshold;
    }

    public void setCircuitBreakerVolumeThreshold(final int circuitBreakerVolumeThreshold) {
        validateNonNegative(circuitBreakerVolumeThreshold, "circuitBreakerVolumeThreshold");
        this.circuitBreakerVolumeThreshold = circuitBreakerVolumeThreshold;
    }

    public long getCircuitBreakerWindowThreshold() {
        return this.circuitBreakerWindowThreshold;
    }

    public void setCircuitBreakerWindowThreshold(final long circuitBreakerWindowThreshold) {
        validateNonNegative(circuitBreakerWindowThreshold, "circuitBreakerWindowThreshold");
        this.circuitBreakerWindowThreshold = circuitBreakerWindowThreshold;
    }

    public String getUserAgentService() {
        return this.userAgentService;
    }

    /**
     * Null, empty and whitespace-only names throw; the same rule applies to the service version.
     */
    public void setUserAgentService(final String userAgentService) {
        validateNotBlank(userAgentService, "userAgentService");
        this.userAgentService = userAgentService;
    }

    public String getUserAgentServiceVersion() {
        return this.userAgentServiceVersion;
    }

    public void setUserAgentServiceVersion(final String userAgentServiceVersion) {
        validateNotBlank(userAgentServiceVersion, "userAgentServiceVersion");
        this.userAgentServiceVersion = userAgentServiceVersion;
    }

    /**
     * StringUtils.isBlank counts null, empty and whitespace-only strings as blank, so none of them
     * reach the setters' assignments.
     */
    private static void validateNotBlank(final String value, final String propertyName) {
        if (StringUtils.isBlank(value)) {
            throw new IllegalArgumentException(propertyName + " must not be blank");
        }
    }

    /**
     * Int arguments widen to long, so this one check serves both the int and the long fields.
     */
    private static void validateNonNegative(final long value, final String propertyName) {
        validateGreaterThanOrEqualTo(value, 0, propertyName);
    }

    /**
     * The bound is inclusive: a value equal to it passes. A failing socketTimeout of 0 gives
     * 'socketTimeout must be greater than or equal to 1'.
     */
    private static void validateGreaterThanOrEqualTo(final long value, final long greaterThanOrEqualTo, final String propertyName) {
        if (value < greaterThanOrEqualTo) {
            throw new IllegalArgumentException(propertyName + " must be greater than or equal to " + greaterThanOrEqualTo);
        }
    }

    /**
     * Runs once, during static initialization; an exception thrown here reaches the first user of
     * the class as an ExceptionInInitializerError.
     */
    private static final Properties loadClientProperties() {
        try (InputStream propertyStream = CustomerConfigClientProperties.class.getResourceAsStream(CLIENT_PROPERTIES_FILE)) {
            // getResourceAsStream returns null for an absent resource, and try-with-resources
            // skips closing a null resource, so this check is the only thing that reports the
            // absence.
            if (propertyStream == null) {
                throw new RuntimeException(CLIENT_PROPERTIES_FILE + " does not exist!");
            }
            Properties clientProperties = new Properties();
            clientProperties.load(propertyStream);
            return clientProperties;
        } catch (IOException ioe) {
            throw new RuntimeException("Error loading " + CLIENT_PROPERTIES_FILE, ioe);
        }
    }

}
