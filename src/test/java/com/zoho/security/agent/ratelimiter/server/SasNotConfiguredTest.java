package com.zoho.security.agent.ratelimiter.server;

import org.junit.jupiter.api.Test;

import static com.zoho.security.agent.ratelimiter.server.TestConfigs.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * A SAS shard 0 pool with no redis-server-ip set ("default") gets no connection.
 */
class SasNotConfiguredTest {

    @Test
    void shardZeroGetsNoConnection() throws Exception {
        CacheConfiguration config = sas("sas", 0);
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(config);
        assertNull(RedisCacheAPI.ping(config));
    }
}
