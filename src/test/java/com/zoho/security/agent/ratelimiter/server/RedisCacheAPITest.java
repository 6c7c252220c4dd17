/*
 * Each test drives RedisCacheAPI through the sentinel master and checks the effects over a
 * separate direct connection on 6379, which also deletes keys first so counts start from zero. The
 * failure cases show how the API reports them: -1 and null for a set that does not exist, null for
 * a null key or script, and server errors such as wrong-type data thrown to the caller.
 */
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
        RedisCacheAPI.setValueWithExpireTimeInSeconds("test:value", "value", 60, CONFIG);
        assertEquals("value", RedisCacheAPI.getValue("test:value", CONFIG));
        long ttl = redis.ttl("test:value");
        // TTL is in seconds and is checked as a range because time passes between the set and the
        // read; a value above 0 shows the expiry was applied.
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
        RedisCacheAPI.deleteValue("test:value", CONFIG);
        assertNull(RedisCacheAPI.getValue("test:value", CONFIG));
    }

    @Test
    void counterIncrementsAndExpiresInMilliseconds() {
        redis.del("test:count");
        assertEquals(1, RedisCacheAPI.incrementAndGetValue("test:count", 1, CONFIG));
        assertEquals(2, RedisCacheAPI.incrementAndGetValue("test:count", 1, CONFIG));
        RedisCacheAPI.setExpireTime("test:count", 1500, CONFIG);
        long pttl = redis.pttl("test:count");
        // setExpireTime takes milliseconds: 1500 gives a pttl in (1000, 1500], leaving 500 ms for
        // the calls in between, whereas 1500 read as seconds would give about 1,500,000 ms.
        assertTrue(pttl > 1000 && pttl <= 1500, "pttl " + pttl);

        redis.set("test:text", "abc");
        // "abc" is not an integer, so INCRBY fails on the server and the JedisException reaches
        // the caller, unlike the -1 seen when no connection can be had.
        assertThrows(JedisException.class, () -> RedisCacheAPI.incrementAndGetValue("test:text", 1, CONFIG));
    }

    @Test
    void luaScriptRunsInBothFormsAndAfterTheServerLostIt() {
        RedisLuaScript script = new RedisLuaScript("return redis.call('INCRBY', KEYS[1], ARGV[1])");
        redis.del("test:script");
        // The array form with numKeys 1 takes "test:script" as KEYS[1] and "10" as ARGV[1]; after
        // scriptFlush the script's SHA is gone from the server, so getScriptSha1Hash reloads it
        // and the count reaches 10 + 5 = 15.
        assertEquals(10L, RedisCacheAPI.evalSHA(script, 1, new String[]{"test:script", "10"}, CONFIG));
        redis.scriptFlush();
        assertEquals(15L, RedisCacheAPI.evalSHA(script, Collections.singletonList("test:script"), Collections.singletonList("5"), CONFIG));
        assertNull(RedisCacheAPI.evalSHA(null, 0, new String[0], CONFIG));
    }

    @Test
    void membersAreAddedOnlyToAnExistingSet() {
        redis.del("test:set");
        // Adding to a set that does not exist gives -1 and creates nothing; once "a" is present,
        // adding "a" and "b" counts only the new "b", and removing "a" and "x" counts only "a".
        assertEquals(-1, RedisCacheAPI.addDataIntoSet("test:set", new String[]{"a"}, CONFIG));
        assertNull(RedisCacheAPI.getDataSet("test:set", CONFIG));
        redis.sadd("test:set", "a");
        assertEquals(1, RedisCacheAPI.addDataIntoSet("test:set", new String[]{"a", "b"}, CONFIG));
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), RedisCacheAPI.getDataSet("test:set", CONFIG));
        assertEquals(1, RedisCacheAPI.removeDataFromSet("test:set", new String[]{"a", "x"}, CONFIG));
    }

    @Test
    void mapFieldsArePutReadAndDeleted() {
        redis.del("test:map");
        Map<String, String> data = new HashMap<>();
        data.put("f1", "v1");
        data.put("f2", "v2");
        RedisCacheAPI.putDataIntoMap("test:map", data, CONFIG);
        assertEquals(data, RedisCacheAPI.getDataMap("test:map", CONFIG));
        // Only "f1" existed of the two fields, so 1; then the existing "f2" keeps "v2" and gives
        // 0, while the new "f3" gives 1.
        assertEquals(1, RedisCacheAPI.deleteFieldsFromMap("test:map", new String[]{"f1", "x"}, CONFIG));
        assertEquals(0, RedisCacheAPI.putDataIntoMapIfNotExists("test:map", "f2", "new", CONFIG));
        assertEquals(1, RedisCacheAPI.putDataIntoMapIfNotExists("test:map", "f3", "v3", CONFIG));
        assertEquals("v2", RedisCacheAPI.getDataFromMap("test:map", "f2", CONFIG));
        assertNull(RedisCacheAPI.getDataMap(null, CONFIG));
    }

    @Test
    void sentinelPoolsLogInAndEqualConfigurationsShareOne() {
        // Both configurations name "ratelimiter-auth" but differ in login, so they are unequal and
        // each gets its own pool: one logs in with the master password only, the other with the
        // ACL user.
        CacheConfiguration withPassword = sentinel("ratelimiter-auth");
        withPassword.setPassword("master-pass");
        assertEquals("PONG", RedisCacheAPI.ping(withPassword));
        CacheConfiguration withUser = sentinel("ratelimiter-auth");
        withUser.setUsername(ACL_USER);
        withUser.setPassword(ACL_PASSWORD);
        assertEquals("PONG", RedisCacheAPI.ping(withUser));

        // Two separately built but equal configurations share one pool: the first connection is
        // handed back, under the equal CONFIG, before the second borrow, so the pool gives out
        // that same idle connection again.
        Jedis first = RedisConnectionPoolHandler.getConnection(sentinel("ratelimiter"));
        RedisConnectionPoolHandler.returnRedis(first, CONFIG);
        Jedis second = RedisConnectionPoolHandler.getConnection(sentinel("ratelimiter"));
        RedisConnectionPoolHandler.returnRedis(second, CONFIG);
        assertSame(first, second);
    }
}
