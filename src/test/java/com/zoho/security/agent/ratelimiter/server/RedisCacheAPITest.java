package com.zoho.security.agent.ratelimiter.server;

import com.zoho.jedis.v448.Jedis;
import com.zoho.jedis.v448.exceptions.JedisException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static com.zoho.security.agent.ratelimiter.server.TestConfigs.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The commands of RedisCacheAPI through a sentinel configuration.
 */
class RedisCacheAPITest {
    private static final CacheConfiguration CONFIG = sentinel("ratelimiter");
    // A direct connection to the master, to see what the commands did.
    private static Jedis redis;

    @BeforeAll
    static void connect() {
        redis = new Jedis("127.0.0.1", 6379);
    }

    @AfterAll
    static void close() {
        redis.close();
    }

    @Test
    void pingGivesPong() {
        assertEquals("PONG", RedisCacheAPI.ping(CONFIG));
    }

    @Test
    void valueIsSetWithExpiryReadAndDeleted() {
        RedisCacheAPI.setValueWithExpireTimeInSeconds("j2:key", "value", 60, CONFIG);
        assertEquals("value", RedisCacheAPI.getValue("j2:key", CONFIG));
        long ttl = redis.ttl("j2:key");
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
        RedisCacheAPI.deleteValue("j2:key", CONFIG);
        assertNull(RedisCacheAPI.getValue("j2:key", CONFIG));
    }

    @Test
    void counterIncrementsAndExpiresInMilliseconds() {
        redis.del("j3:count");
        assertEquals(1, RedisCacheAPI.incrementAndGetValue("j3:count", 1, CONFIG));
        assertEquals(2, RedisCacheAPI.incrementAndGetValue("j3:count", 1, CONFIG));
        RedisCacheAPI.setExpireTime("j3:count", 1500, CONFIG);
        long pttl = redis.pttl("j3:count");
        assertTrue(pttl > 1000 && pttl <= 1500, "pttl " + pttl);

        redis.set("j3:text", "abc");
        assertThrows(JedisException.class, () -> RedisCacheAPI.incrementAndGetValue("j3:text", 1, CONFIG));
    }

    @Test
    void luaScriptRunsInBothFormsAndAfterTheServerLostIt() {
        RedisLuaScript script = new RedisLuaScript("return redis.call('INCRBY', KEYS[1], ARGV[1])");
        redis.del("j4:key");
        assertEquals(10L, RedisCacheAPI.evalSHA(script, 1, new String[]{"j4:key", "10"}, CONFIG));
        redis.scriptFlush();
        assertEquals(15L, RedisCacheAPI.evalSHA(script, Collections.singletonList("j4:key"), Collections.singletonList("5"), CONFIG));
        assertNull(RedisCacheAPI.evalSHA(null, 0, new String[0], CONFIG));
    }

    @Test
    void membersAreAddedOnlyToAnExistingSet() {
        redis.del("j5:set");
        assertEquals(-1, RedisCacheAPI.addDataIntoSet("j5:set", new String[]{"a"}, CONFIG));
        assertNull(RedisCacheAPI.getDataSet("j5:set", CONFIG));
        redis.sadd("j5:set", "a");
        assertEquals(1, RedisCacheAPI.addDataIntoSet("j5:set", new String[]{"a", "b"}, CONFIG));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), RedisCacheAPI.getDataSet("j5:set", CONFIG));
        assertEquals(1, RedisCacheAPI.removeDataFromSet("j5:set", new String[]{"a", "x"}, CONFIG));
    }

    @Test
    void mapFieldsArePutReadAndDeleted() {
        redis.del("j6:map");
        Map<String, String> data = new HashMap<>();
        data.put("f1", "v1");
        data.put("f2", "v2");
        RedisCacheAPI.putDataIntoMap("j6:map", data, CONFIG);
        assertEquals(data, RedisCacheAPI.getDataMap("j6:map", CONFIG));
        assertEquals(1, RedisCacheAPI.deleteFieldsFromMap("j6:map", new String[]{"f1", "x"}, CONFIG));
        assertEquals(0, RedisCacheAPI.putDataIntoMapIfNotExists("j6:map", "f2", "new", CONFIG));
        assertEquals(1, RedisCacheAPI.putDataIntoMapIfNotExists("j6:map", "f3", "v3", CONFIG));
        assertEquals("v2", RedisCacheAPI.getDataFromMap("j6:map", "f2", CONFIG));
        assertNull(RedisCacheAPI.getDataMap(null, CONFIG));
    }

    @Test
    void sentinelPoolsLogInAndEqualConfigurationsShareOne() {
        CacheConfiguration withPassword = sentinel("ratelimiter-auth");
        withPassword.setPassword("master-pass");
        assertEquals("PONG", RedisCacheAPI.ping(withPassword));
        CacheConfiguration withUser = sentinel("ratelimiter-auth");
        withUser.setUsername(ACL_USER);
        withUser.setPassword(ACL_PASSWORD);
        assertEquals("PONG", RedisCacheAPI.ping(withUser));

        Jedis first = RedisConnectionPoolHandler.getConnection(sentinel("ratelimiter"));
        RedisConnectionPoolHandler.returnRedis(first, CONFIG);
        Jedis second = RedisConnectionPoolHandler.getConnection(sentinel("ratelimiter"));
        RedisConnectionPoolHandler.returnRedis(second, CONFIG);
        assertSame(first, second);
    }
}
