package com.zoho.security.agent.ratelimiter.server;

import java.util.Collections;

/**
 * Configurations for the servers that .ci/run starts on loopback: Redis on 6379 (shard 0, cluster
 * pools and the sentinel master "ratelimiter"), 6380 (shard 1 of category "ratelimit"), 6381 (the
 * sentinel master "ratelimiter-auth", password "master-pass") and the sentinel on 26379. 6379 and
 * 6381 have the ACL user below.
 */
final class TestConfigs {
    static final String ACL_USER = "ratelimiter";
    static final String ACL_PASSWORD = "ratelimiter-pass";

    static CacheConfiguration sentinel(String masterName) {
        CacheConfiguration config = new CacheConfiguration();
        config.setMasterName(masterName);
        config.setSentinels(Collections.singleton("127.0.0.1:26379"));
        return config;
    }

    static CacheConfiguration cluster(String poolName) {
        CacheConfiguration config = new CacheConfiguration();
        config.setConfigurationType(CacheConfiguration.ConfigurationType.REDIS_CLUSTER);
        config.setPoolName(poolName);
        config.setClusterIP("127.0.0.1");
        return config;
    }

    static CacheConfiguration sas(String poolName, int shard) {
        CacheConfiguration config = cluster(poolName);
        config.setClusterIP(null);
        config.setSasDependant(true);
        config.setAppTeamCluster(true);
        config.setShard(shard);
        config.setCategory("ratelimit");
        return config;
    }
}
