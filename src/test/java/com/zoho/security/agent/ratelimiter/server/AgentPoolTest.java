/*
 * The handler is initialised once with an agent cluster configuration, and each check then asks
 * for a pool under a new name, because a pool's login is fixed when that pool is made. Each
 * wrong-password check therefore uses a fresh name, so the new pool reads the changed property. A
 * failed login shows as ping returning null, not as an exception.
 */
package com.zoho.security.agent.ratelimiter.server;

import com.zoho.zcp.cb.v100.CircuitBreakerException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zoho.security.agent.ratelimiter.server.TestConfigs.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Agent cluster pools: the login read from properties each time a pool is made, and a pool with
 * no Redis behind it.
 */
class AgentPoolTest {

    @BeforeAll
    static void init() throws Exception {
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(cluster("agent"));
    }

    @Test
    void logsInWithTheDecryptedDefaultProperties() {
        System.setProperty("waf.redis.credential.enc.username", ACL_USER);
        System.setProperty("waf.redis.credential.enc.password", ACL_PASSWORD);
        assertEquals("PONG", RedisCacheAPI.ping(cluster("agent-default")));
        System.setProperty("waf.redis.credential.enc.password", "wrong");
        assertNull(RedisCacheAPI.ping(cluster("agent-default-wrong")));
    }

    @Test
    void logsInWithTheNamedPlainProperties() {
        // These two properties name which properties hold the login, here test.redis.username and
        // test.redis.password; the finally block clears them so they do not carry into tests run
        // after this one.
        System.setProperty("waf.redis.ce.username.prop.name", "test.redis.username");
        System.setProperty("waf.redis.ce.password.prop.name", "test.redis.password");
        System.setProperty("test.redis.username", ACL_USER);
        System.setProperty("test.redis.password", ACL_PASSWORD);
        try {
            assertEquals("PONG", RedisCacheAPI.ping(cluster("agent-named")));
            System.setProperty("test.redis.password", "wrong");
            assertNull(RedisCacheAPI.ping(cluster("agent-named-wrong")));
        } finally {
            System.clearProperty("waf.redis.ce.username.prop.name");
            System.clearProperty("waf.redis.ce.password.prop.name");
        }
    }

    @Test
    void poolWithNoRedisGivesNothingThenOpensTheCircuit() {
        CacheConfiguration config = cluster("agent-no-redis");
        config.setTlsEnabled(true);
        config.setClusterPort(1);
        // Port 1 has no server, so each of these three calls fails to borrow and reports it by its
        // own value: null, -1 and null.
        assertNull(RedisCacheAPI.ping(config));
        assertEquals(-1, RedisCacheAPI.incrementAndGetValue("test:count", 1, config));
        assertNull(RedisCacheAPI.getValue("test:value", config));
        // In the stub handler the circuit opens after three failed borrows in a row, so the three
        // calls above open it exactly, and this fourth call throws without trying to connect.
        assertThrows(CircuitBreakerException.class, () -> RedisCacheAPI.ping(config));
    }
}
