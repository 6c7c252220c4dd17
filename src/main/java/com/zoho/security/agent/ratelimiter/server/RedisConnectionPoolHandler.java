/*
 * Lends connections to RedisCacheAPI and takes them back, using static registries shared by the
 * whole JVM. REDIS_CLUSTER configurations use one shared ConnectionPoolHandler. On first use, a
 * configuration's pool is built in either the SAS or the agent form and recorded in cacheConfigs,
 * so later requests only borrow. Any other configuration type gets its own JedisSentinelPool,
 * created on first use and cached in JEDIS_SENTINEL_POOLS. Both registries use double-checked
 * locking, so concurrent first requests build a pool once.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.zoho.conf.Configuration;
import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.JedisPoolConfig;
import com.zoho.jedis.v448.JedisSentinelPool;
import com.zoho.sas.cache.redis.RedisUtil;
import com.zoho.security.util.EncryptUtil;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolFactory;
import com.zoho.zcp.cache.cp.v100.ConnectionPoolHandler;
import com.zoho.zcp.cache.cp.v100.RedisPoolConfig;
import com.zoho.zcp.cache.cp.v100.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;
import com.zoho.zcp.cache.cp.v100.auth.Credential;
import com.zoho.zcp.cb.v100.CircuitBreakerException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisConnectionPoolHandler {
    /**
     * An entry is added only after its pool is initialized, so a failed attempt is retried on the
     * next request. Membership depends on CacheConfiguration's equals and hashCode.
     */
    private static final Set<CacheConfiguration> cacheConfigs = ConcurrentHashMap.newKeySet();
    private static final Map<CacheConfiguration, JedisSentinelPool> JEDIS_SENTINEL_POOLS = new ConcurrentHashMap<>();
    private static ConnectionPoolHandler connectionPoolHandler;
    private static final String REDIS_SERVER_IP = "redis-server-ip";
    /**
     * Pool address for SAS shard 0. It stays null unless a shard 0 SAS configuration created the
     * handler and the lookup succeeded.
     */
    private static String clusterIP;

    public static final Logger LOGGER = Logger.getLogger(RedisConnectionPoolHandler.class.getName());

    /**
     * Acts only when no handler exists and the configuration is a cluster, so the first such
     * caller decides between SAS caching and agent credentials. Exceptions are logged and not
     * rethrown.
     */
    public static void initRedisConnectionPoolHandler(CacheConfiguration cacheConfiguration) throws Exception {
        try {
            if (connectionPoolHandler == null) {
                if (cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER) {
                    connectionPoolHandler = ConnectionPoolFactory.getInstance("WAF");

                    if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                        connectionPoolHandler.initSasCache();
                        if (cacheConfiguration.getShard() == 0) {
                            clusterIP = getSasRedisClusterIP();
                        }
                    } else {
                        connectionPoolHandler.initCacheCredential(getCacheCredential(cacheConfiguration));
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in initializing redis connection pool handler", e);
        }
    }

    private static String getSasRedisClusterIP() throws Exception {
        String server = RedisUtil.getGridConfDetails(REDIS_SERVER_IP);
        // "default" means the address was never configured. The exception is caught by
        // initRedisConnectionPoolHandler, which leaves clusterIP null.
        if ("default".equals(server)) {
            LOGGER.log(Level.SEVERE, "Redis server details are not configured. So Redis has been disabled. Server : {0}", new Object[]{server});
            throw new Exception("Redis server details are not configured.");
        }
        return server;
    }

    private static CacheCredential getCacheCredential(CacheConfiguration cacheConfiguration) {
        // The lambda runs when the provider is called, not at build(), so properties are read and
        // decrypted at that later time. Each call returns a new map holding one AGENT_READ_WRITE
        // credential.
        return new CacheCredential.Builder().setCredentialProvider(() -> {
            Map<CachePrivilege, Credential> cachePrivilegeVsCredential = new HashMap<>();

            String username = null;
            String password = null;
            if (!cacheConfiguration.isAppTeamCluster()) {
                String usernamePropName = Configuration.getString("waf.redis.ce.username.prop.name", "waf.redis.credential.enc.username");
                String passwordPropName = Configuration.getString("waf.redis.ce.password.prop.name", "waf.redis.credential.enc.password");

                // Only the default username property name turns on decryption, and then both
                // values go through checkAndDecrypt. If decryption fails, the value not yet
                // decrypted stays null and the credential is still built.
                if (usernamePropName.equals("waf.redis.credential.enc.username")) {
                    try {
                        username = EncryptUtil.checkAndDecrypt(Configuration.getString(usernamePropName));
                        password = EncryptUtil.checkAndDecrypt(Configuration.getString(passwordPropName));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occured while decrypting waf-redis credential. Error-msg : {0}", new Object[]{e.getMessage()});
                    }
                } else {
                    username = Configuration.getString(usernamePropName);
                    password = Configuration.getString(passwordPropName);
                }
            } else {
                username = cacheConfiguration.getUsername();
                password = cacheConfiguration.getPassword();
            }

            cachePrivilegeVsCredential.put(CachePrivilege.AGENT_READ_WRITE, new Credential(username, password));

            return cachePrivilegeVsCredential;
        }).build();
    }

    /**
     * Returns null when anything other than CircuitBreakerException fails, which lets
     * RedisCacheAPI skip its command. CircuitBreakerException is rethrown to the caller.
     */
    protected static Jedis getConnection(CacheConfiguration cacheConfiguration) {
        try {
            if (cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER) {
                // The first check keeps the common path free of locks. The second check, inside
                // the lock, stops two threads from initializing the same pool.
                if (!cacheConfigs.contains(cacheConfiguration)) {
                    synchronized (cacheConfigs) {
                        if (!cacheConfigs.contains(cacheConfiguration)) {
                            if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                                createSasJedisPool(cacheConfiguration);
                            } else {
                                createAgentJedisPool(cacheConfiguration);
                            }
                        }
                    }
                }

                // A SAS shard other than 0 is looked up by pool name and shard, and shard 0 by
                // pool name alone.
                if (cacheConfiguration.isSasDependant() && cacheConfiguration.isAppTeamCluster()) {
                    if (connectionPoolHandler == null) {
                        initRedisConnectionPoolHandler(cacheConfiguration);
                        return cacheConfiguration.getShard() != 0 ? connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName(), cacheConfiguration.getShard()) : connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName());
                    } else {
                        return cacheConfiguration.getShard() != 0 ? connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName(), cacheConfiguration.getShard()) : connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName());
                    }
                }

                // Nothing on the agent path creates connectionPoolHandler, so
                // initRedisConnectionPoolHandler must run first. Otherwise the
                // NullPointerException is logged below and null is returned.
                return connectionPoolHandler.getRedisConnection(cacheConfiguration.getPoolName());
            }

            // createJedisSentinelPool stores the pool while the lock is held, so the inner get
            // sees a pool another thread just made.
            JedisSentinelPool sentinelPool = JEDIS_SENTINEL_POOLS.get(cacheConfiguration);
            if (sentinelPool == null) {
                synchronized (JEDIS_SENTINEL_POOLS) {
                    sentinelPool = JEDIS_SENTINEL_POOLS.get(cacheConfiguration);
                    if (sentinelPool == null) {
                        sentinelPool = createJedisSentinelPool(getJedisPoolConfig(cacheConfiguration), cacheConfiguration);
                    }
                }
            }

            return sentinelPool.getResource();
        } catch (CircuitBreakerException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting redis connection from pool handler", e);
        }
        return null;
    }

    /**
     * Builds the pool on the configuration's own cluster address with AGENT_READ_WRITE, the
     * privilege the credential from getCacheCredential is stored under. The cluster port is set
     * only when TLS is on.
     */
    private static void createAgentJedisPool(CacheConfiguration cacheConfiguration) throws Exception {
        RedisPoolConfig.Builder redisPoolConfigBuilder = getRedisPoolConfig(cacheConfiguration);

        redisPoolConfigBuilder.setCachePrivilege(CachePrivilege.AGENT_READ_WRITE);
        if (cacheConfiguration.isTlsEnabled()) {
            redisPoolConfigBuilder.setSsl(true);
            redisPoolConfigBuilder.setRedisPort(cacheConfiguration.getClusterPort());
        }

        connectionPoolHandler.initializeJedisPool(cacheConfiguration.getPoolName(), cacheConfiguration.getClusterIP(), redisPoolConfigBuilder.build());
        cacheConfigs.add(cacheConfiguration);
    }

    private static void createSasJedisPool(CacheConfiguration cacheConfiguration) throws Exception {
        RedisPoolConfig.Builder redisPoolConfigBuilder = getRedisPoolConfig(cacheConfiguration);

        redisPoolConfigBuilder.setCachePrivilege(CachePrivilege.SAS_READ_WRITE);
        // The first SAS connection sets up the handler and the shard 0 address that the pools
        // below need.
        if (connectionPoolHandler == null) {
            initRedisConnectionPoolHandler(cacheConfiguration);
        }

        // Shards other than 0 are initialized by category with no address. Shard 0 uses clusterIP.
        if (cacheConfiguration.getShard() != 0) {
            connectionPoolHandler.initializeJedisPoolForCategory(cacheConfiguration.getPoolName(), cacheConfiguration.getCategory(), redisPoolConfigBuilder.build());
            cacheConfigs.add(cacheConfiguration);
        } else {

            connectionPoolHandler.initializeJedisPool(cacheConfiguration.getPoolName(), clusterIP, redisPoolConfigBuilder.build());
            cacheConfigs.add(cacheConfiguration);
        }
    }

    private static RedisPoolConfig.Builder getRedisPoolConfig(CacheConfiguration cacheConfiguration) {
        RedisPoolConfig.Builder redisPoolConfigBuilder = new RedisPoolConfig.Builder();

        redisPoolConfigBuilder.setDbName(cacheConfiguration.getDb());
        redisPoolConfigBuilder.setMaxActiveConn(cacheConfiguration.getMaxTotal());
        redisPoolConfigBuilder.setMaxIdleConn(cacheConfiguration.getMaxIdle());
        redisPoolConfigBuilder.setReadTimeoutMillis(cacheConfiguration.getReadTimeoutInMilliSeconds());
        redisPoolConfigBuilder.setConnectionTimeoutMillis(cacheConfiguration.getConnectionTimeoutInMilliSeconds());
        redisPoolConfigBuilder.setMaxWaitMillis(cacheConfiguration.getMaxWaitTimeinMilliSeconds());

        return redisPoolConfigBuilder;
    }

    /**
     * Without a username, the password-only constructor is used. Storing the pool here is what
     * makes later getConnection calls reuse it.
     */
    private static JedisSentinelPool createJedisSentinelPool(JedisPoolConfig jedisPoolConfig, CacheConfiguration cacheConfiguration) {
        JedisSentinelPool pool;
        if (cacheConfiguration.getUsername() == null) {
            pool = new JedisSentinelPool(cacheConfiguration.getMasterName(), cacheConfiguration.getSentinels(), jedisPoolConfig, cacheConfiguration.getConnectionTimeoutInMilliSeconds(), cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getPassword(), cacheConfiguration.getDb());
        } else {
            pool = new JedisSentinelPool(cacheConfiguration.getMasterName(), cacheConfiguration.getSentinels(), jedisPoolConfig, cacheConfiguration.getConnectionTimeoutInMilliSeconds(), cacheConfiguration.getReadTimeoutInMilliSeconds(), cacheConfiguration.getUsername(), cacheConfiguration.getPassword(), cacheConfiguration.getDb());
        }
        JEDIS_SENTINEL_POOLS.put(cacheConfiguration, pool);
        return pool;
    }

    /**
     * Only sizing and wait limits are set here. The connect and read timeouts go to the
     * JedisSentinelPool constructor instead.
     */
    private static JedisPoolConfig getJedisPoolConfig(CacheConfiguration cacheConfiguration) {
        JedisPoolConfig jedisPoolConfig = new JedisPoolConfig();
        jedisPoolConfig.setMaxTotal(cacheConfiguration.getMaxTotal());
        jedisPoolConfig.setMaxIdle(cacheConfiguration.getMaxIdle());
        // When all connections are in use, borrowers wait up to the maximum wait time, then
        // getResource throws and getConnection returns null.
        jedisPoolConfig.setBlockWhenExhausted(true);
        jedisPoolConfig.setMaxWaitMillis(cacheConfiguration.getMaxWaitTimeinMilliSeconds());

        return jedisPoolConfig;
    }

    /**
     * Cluster connections go back through the shared handler. Everything else, including cluster
     * connections when no handler exists, is closed, which returns a pooled Jedis to its
     * JedisSentinelPool. Close failures are only logged, so the finally blocks in RedisCacheAPI
     * never replace a JedisException.
     */
    static void returnRedis(Jedis jedis, CacheConfiguration cacheConfiguration) {
        if (cacheConfiguration.getConfigurationType() == CacheConfiguration.ConfigurationType.REDIS_CLUSTER && connectionPoolHandler != null) {
            connectionPoolHandler.returnRedis(jedis);
        } else {
            if (jedis != null) {
                try {
                    jedis.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Exception occurred while returning the jedis connection to pool. Cache Configuration : {0}. Ex : {1} ", new Object[]{cacheConfiguration, e});
                }
            }
        }
    }
}
