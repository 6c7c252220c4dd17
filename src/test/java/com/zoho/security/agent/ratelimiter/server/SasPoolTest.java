package com.zoho.security.agent.ratelimiter.server;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zoho.security.agent.ratelimiter.server.TestConfigs.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * SAS pools: shard 0 at the server named by redis-server-ip, other shards at their own servers.
 * The handler is not initialised here: the first connection does it.
 */
class SasPoolTest {

    @BeforeAll
    static void init() {
        System.setProperty("redis-server-ip", "127.0.0.1");
        System.setProperty("ratelimit.shard.1", "127.0.0.1:6380");
    }

    @Test
    void eachShardUsesItsOwnServer() {
        CacheConfiguration shard0 = sas("sas", 0);
        CacheConfiguration shard1 = sas("sas", 1);
        assertEquals("PONG", RedisCacheAPI.ping(shard0));
        RedisCacheAPI.deleteValue("test:shard", shard0);
        RedisCacheAPI.setValueWithExpireTimeInSeconds("test:shard", "shard 1", 60, shard1);
        assertEquals("shard 1", RedisCacheAPI.getValue("test:shard", shard1));
        assertNull(RedisCacheAPI.getValue("test:shard", shard0));
    }
}
