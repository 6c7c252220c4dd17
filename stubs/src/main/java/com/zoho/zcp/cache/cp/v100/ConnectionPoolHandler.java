package com.zoho.zcp.cache.cp.v100;

import com.zoho.conf.Configuration;
import com.zoho.zcp.cache.cp.v100.auth.CacheCredential;
import com.zoho.zcp.cache.cp.v100.auth.Credential;
import com.zoho.zcp.cb.v100.CircuitBreakerException;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cache connection-pool handler. It keeps Jedis's own JedisPools by pool name,
 * logs each pool in with the credential for its privilege, and puts a circuit breaker in front of
 * each pool. The pool of shard N of a category connects to the "host:port" in the setting
 * "CATEGORY.shard.N".
 */
public class ConnectionPoolHandler {
    private static final int FAILURES_TO_OPEN = 3;
    private static final long OPEN_MILLIS = 30_000;

    private final Map<String, GuardedPool> pools = new ConcurrentHashMap<>();
    private final Map<String, String> categories = new ConcurrentHashMap<>();
    private final Map<String, RedisPoolConfig> categoryConfigs = new ConcurrentHashMap<>();
    private volatile CacheCredential cacheCredential;

    public void initCacheCredential(CacheCredential cacheCredential) {
        this.cacheCredential = cacheCredential;
    }

    /**
     * SAS pools log in with no credential in this stand-in, so there is nothing to set up.
     */
    public void initSasCache() {
    }

    public void initializeJedisPool(String poolName, String host, RedisPoolConfig config) {
        pools.put(poolName, createPool(Objects.requireNonNull(host, "host"), config.redisPort, config));
    }

    /**
     * The shard pools are made on their first use, when the shard is known.
     */
    public void initializeJedisPoolForCategory(String poolName, String category, RedisPoolConfig config) {
        categories.put(poolName, category);
        categoryConfigs.put(poolName, config);
    }

    public Jedis getRedisConnection(String poolName) {
        return getPool(poolName).borrow(poolName);
    }

    public Jedis getRedisConnection(String poolName, int shard) {
        String shardPoolName = poolName + "#" + shard;
        GuardedPool pool = pools.computeIfAbsent(shardPoolName, name -> {
            HostAndPort address = HostAndPort.from(Configuration.getString(getCategory(poolName) + ".shard." + shard));
            return createPool(address.getHost(), address.getPort(), categoryConfigs.get(poolName));
        });
        return pool.borrow(shardPoolName);
    }

    public void returnRedis(Jedis jedis) {
        if (jedis != null) {
            jedis.close();
        }
    }

    private GuardedPool getPool(String poolName) {
        GuardedPool pool = pools.get(poolName);
        if (pool == null) {
            throw new JedisException("No pool named " + poolName);
        }
        return pool;
    }

    private String getCategory(String poolName) {
        String category = categories.get(poolName);
        if (category == null) {
            throw new JedisException("No category pool named " + poolName);
        }
        return category;
    }

    private GuardedPool createPool(String host, int port, RedisPoolConfig config) {
        Credential credential = cacheCredential == null ? null : cacheCredential.getCredential(config.cachePrivilege);
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        poolConfig.setMaxTotal(config.maxActiveConn);
        poolConfig.setMaxIdle(config.maxIdleConn);
        poolConfig.setMaxWait(Duration.ofMillis(config.maxWaitMillis));
        String username = credential == null ? null : credential.getUsername();
        String password = credential == null ? null : credential.getPassword();
        return new GuardedPool(new JedisPool(poolConfig, host, port, config.connectionTimeoutMillis, config.readTimeoutMillis, username, password, config.dbName, null, config.ssl));
    }

    /**
     * A pool behind a circuit breaker: after FAILURES_TO_OPEN failed borrows in a row, borrows
     * throw CircuitBreakerException without trying for OPEN_MILLIS. A borrow that works resets
     * the count.
     */
    private static class GuardedPool {
        private final JedisPool jedisPool;
        private int failures;
        private long openUntil;

        GuardedPool(JedisPool jedisPool) {
            this.jedisPool = jedisPool;
        }

        Jedis borrow(String poolName) {
            synchronized (this) {
                if (System.currentTimeMillis() < openUntil) {
                    throw new CircuitBreakerException("Circuit open for pool " + poolName);
                }
            }
            try {
                Jedis jedis = jedisPool.getResource();
                synchronized (this) {
                    failures = 0;
                }
                return jedis;
            } catch (JedisException e) {
                synchronized (this) {
                    if (++failures >= FAILURES_TO_OPEN) {
                        failures = 0;
                        openUntil = System.currentTimeMillis() + OPEN_MILLIS;
                    }
                }
                throw e;
            }
        }
    }
}
