/*
 * Thin static helpers that each run one Redis command, or two in a few cases, for a given
 * CacheConfiguration. Every method borrows a connection from
 * RedisConnectionPoolHandler.getConnection and runs its command. It logs and rethrows any
 * JedisException, and hands the connection back in a finally block. When getConnection yields
 * null, the command is skipped and the method returns null or -1, or does nothing. The class keeps
 * no state beyond its logger, and pooling, credentials and pool choice all live in
 * RedisConnectionPoolHandler.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.exceptions.JedisException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RedisCacheAPI {

    private static final Logger LOGGER = Logger.getLogger(RedisCacheAPI.class.getName());

    /**
     * Returns the server's reply to PING, normally "PONG", or null when no connection could be
     * borrowed. A CircuitBreakerException from getConnection is raised before the try block, so it
     * reaches the caller without being logged here.
     */
    public static String ping(CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        // A null connection means getConnection logged a failure, such as a pool exhausted past
        // its wait time. Nothing was borrowed, so returnRedis is not called.
        if (jedis != null) {
            try {
                return jedis.ping();
            } catch (JedisException e) {
                // The doubled single quotes are MessageFormat escapes, so the log shows 'PING'.
                // The rethrow lets callers decide how to react to the failure.
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''PING''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                // Runs on success and on failure alike. Without it, each failed command would keep
                // a connection until the pool blocked.
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return null;
    }

    /**
     * The expiry is in seconds, so 60 drops the key a minute after the last write.
     */
    public static void setValueWithExpireTimeInSeconds(String key, String value, long expireIntervalInSeconds, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                // SETEX overwrites the value of the key in case of the key already exists.
                jedis.setex(key, expireIntervalInSeconds, value);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''SETEX''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
    }

    /**
     * Returns the string stored at key, or null when the key is absent or no connection exists.
     */
    public static String getValue(String key, CacheConfiguration cacheConfiguration) throws JedisException {
        String value = null;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                // EXISTS and GET are two round trips, and a key that expires between them makes
                // GET return null, the same as a missing key. A key holding a non-string type
                // makes GET fail with a JedisException.
                if (jedis.exists(key)) {
                    value = jedis.get(key);
                }
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''GET''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return value;
    }

    public static void deleteValue(String key, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                // DEL replies with the number of keys removed: 1 when the key existed, 0 when it
                // did not. The reply is only logged.
                long response = jedis.del(key);
                LOGGER.log(Level.INFO, "key : {0} , delete response : {1}", new Object[]{key, response});
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''DEL''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
    }

    /**
     * Adds increment to the stored integer and returns the new total. A missing key counts as 0,
     * so with increment 1 the first call returns 1 and the next returns 2. A stored value that is
     * not an integer makes Redis reply with an error, which surfaces as JedisException. Returns -1
     * when no connection is available.
     */
    public static long incrementAndGetValue(String key, long increment, CacheConfiguration cacheConfiguration) throws JedisException {
        long result = -1;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                result = jedis.incrBy(key, increment);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''INCRBY''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * Sets the time to live in milliseconds through PEXPIRE, so 60000 expires the key one minute
     * from now. A missing key is left alone, and a time of zero or less deletes the key at once.
     * The reply is ignored.
     */
    public static void setExpireTime(String key, long time, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                jedis.pexpire(key, time);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''PEXPIREAT''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
    }

    /**
     * Runs a cached Lua script by its SHA1 hash. The first noOfKeys entries of values become KEYS
     * and the rest become ARGV. For example, noOfKeys 1 with values {"user:1", "10"} gives KEYS[1]
     * = "user:1" and ARGV[1] = "10". Returns the reply as Jedis converts it, or null for a null
     * script, no hash, or no connection.
     */
    public static Object evalSHA(RedisLuaScript luaScript, int noOfKeys, String[] values, CacheConfiguration cacheConfiguration) throws JedisException {
        if (luaScript == null) {
            LOGGER.log(Level.WARNING, "Null Lua script not sent to Redis");
            return null;
        }
        Object result = null;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                // When the script yields no hash, nothing is sent and the result stays null. If
                // Redis no longer holds the script, it replies NOSCRIPT, which arrives here as a
                // JedisException.
                if (luaScript.getScriptSha1Hash(jedis) != null) {
                    result = jedis.evalsha(luaScript.getScriptSha1Hash(jedis), noOfKeys, values);
                }
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''evalsha''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * Same as the array form, but KEYS come from keys and ARGV from argvs, so no count is passed.
     */
    public static Object evalSHA(RedisLuaScript luaScript, List<String> keys, List<String> argvs, CacheConfiguration cacheConfiguration) throws JedisException {
        if (luaScript == null) {
            LOGGER.log(Level.WARNING, "Null Lua script not sent to Redis");
            return null;
        }
        Object result = null;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                if (luaScript.getScriptSha1Hash(jedis) != null) {
                    result = jedis.evalsha(luaScript.getScriptSha1Hash(jedis), keys, argvs);
                }
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''evalsha''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * Returns how many members were new, so adding {"a","b"} to {"a"} returns 1.
     */
    public static long addDataIntoSet(String key, String[] members, CacheConfiguration cacheConfiguration) throws JedisException {
        long result = -1;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                // Members are added only when the key already exists, so this method never creates
                // a set. A missing key returns -1, the same value as having no connection.
                if (jedis.exists(key)) {
                    result = jedis.sadd(key, members);
                }
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''SADD''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * Returns all members, or null for a missing key or no connection. An existing empty set
     * cannot occur, since Redis deletes a set when its last member is removed.
     */
    public static Set<String> getDataSet(String key, CacheConfiguration cacheConfiguration) throws JedisException {
        Set<String> result = null;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                if (jedis.exists(key)) {
                    result = jedis.smembers(key);
                }
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''SMEMBERS''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * Returns how many of the given members were present and removed. A missing key gives 0, and
     * -1 means no connection.
     */
    public static long removeDataFromSet(String key, String[] members, CacheConfiguration cacheConfiguration) throws JedisException {
        long result = -1;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                result = jedis.srem(key, members);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''SREM''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * A null key is rejected before any connection is borrowed. A missing hash yields an empty map
     * from HGETALL, whereas null means a null key or no connection.
     */
    public static Map<String, String> getDataMap(String hmKey, CacheConfiguration cacheConfiguration) throws JedisException {
        if (hmKey == null) {
            LOGGER.log(Level.WARNING, "Null key not sent to Redis");
            return null;
        }
        Map<String, String> dataMap = null;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                dataMap = jedis.hgetAll(hmKey);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''HGETALL''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return dataMap;
    }

    /**
     * Null covers a null hash key, a missing hash or field, and no connection.
     */
    public static String getDataFromMap(String hmKey, String propKey, CacheConfiguration cacheConfiguration) throws JedisException {
        if (hmKey == null) {
            LOGGER.log(Level.WARNING, "Null key not sent to Redis");
            return null;
        }
        String propValue = null;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                propValue = jedis.hget(hmKey, propKey);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''HGET''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return propValue;
    }

    /**
     * HSET with a map creates the hash if needed, overwrites fields that already exist and keeps
     * fields not in dataMap. Its reply, the count of new fields, is discarded.
     */
    public static void putDataIntoMap(String hmKey, Map<String, String> dataMap, CacheConfiguration cacheConfiguration) throws JedisException {
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                jedis.hset(hmKey, dataMap);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''HMSET''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
    }

    /**
     * Returns how many of the named fields existed. When the last field goes, Redis removes the
     * hash.
     */
    public static long deleteFieldsFromMap(String hmKey, String[] fields, CacheConfiguration cacheConfiguration) throws JedisException {
        long result = -1;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                result = jedis.hdel(hmKey, fields);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''HDEL''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }

    /**
     * Returns 1 when the field was written, 0 when it already existed and kept its value, and -1
     * when no connection was available.
     */
    public static long putDataIntoMapIfNotExists(String hmKey, String key, String value, CacheConfiguration cacheConfiguration) throws JedisException {
        long result = -1;
        Jedis jedis = RedisConnectionPoolHandler.getConnection(cacheConfiguration);
        if (jedis != null) {
            try {
                // hsetnx sets the field only if it does not already exist in the hash
                result = jedis.hsetnx(hmKey, key, value);
            } catch (JedisException e) {
                LOGGER.log(Level.SEVERE, "JedisException occurred while performing the operation ''HSETNX''. Error-msg: {0}, Cause: {1}", new Object[]{e.getMessage(), e.getCause()});
                throw e;
            } finally {
                RedisConnectionPoolHandler.returnRedis(jedis, cacheConfiguration);
            }
        }
        return result;
    }
}
