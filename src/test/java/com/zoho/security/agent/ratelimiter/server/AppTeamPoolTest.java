/*
 * Initialises the handler once with APP_TEAM holding the ACL login, then shows that an app-team
 * pool made later uses APP_TEAM's current password: after it is changed to "wrong", a pool under
 * another name fails and ping returns null.
 */
package com.zoho.security.agent.ratelimiter.server;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.zoho.security.agent.ratelimiter.server.TestConfigs.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * App-team cluster pools log in with the user and password of the configuration the handler was
 * initialised with.
 */
class AppTeamPoolTest {
    private static final CacheConfiguration APP_TEAM = appTeam("app-team");

    @BeforeAll
    static void init() throws Exception {
        APP_TEAM.setUsername(ACL_USER);
        APP_TEAM.setPassword(ACL_PASSWORD);
        RedisConnectionPoolHandler.initRedisConnectionPoolHandler(APP_TEAM);
    }

    @Test
    void logsInWithTheConfigurationsOwnUserAndPassword() {
        assertEquals("PONG", RedisCacheAPI.ping(appTeam("app-team-pool")));
        APP_TEAM.setPassword("wrong");
        assertNull(RedisCacheAPI.ping(appTeam("app-team-pool-wrong")));
    }

    /**
     * Same loopback cluster as cluster(), but flagged app-team so its pool logs in with the
     * initialised configuration instead of properties.
     */
    private static CacheConfiguration appTeam(String poolName) {
        CacheConfiguration config = cluster(poolName);
        config.setAppTeamCluster(true);
        return config;
    }
}
