/*
 * Holds one pool's settings, which ConnectionPoolHandler reads from the package-private fields;
 * each Builder setter writes into one instance that build returns, so setters called after build
 * still change it.
 */
package com.zoho.zcp.cache.cp.v100;

import com.zoho.zcp.cache.cp.v100.auth.CachePrivilege;

/**
 * Stand-in for the settings of one pool made by ConnectionPoolHandler. The port is 6379 unless
 * set.
 */
public class RedisPoolConfig {
    int dbName;
    int maxActiveConn;
    int maxIdleConn;
    int readTimeoutMillis;
    int connectionTimeoutMillis;
    long maxWaitMillis;
    CachePrivilege cachePrivilege;
    boolean ssl;
    int redisPort = 6379;

    public static class Builder {
        private final RedisPoolConfig config = new RedisPoolConfig();

        public Builder setDbName(int dbName) {
            config.dbName = dbName;
            return this;
        }

        public Builder setMaxActiveConn(int maxActiveConn) {
            config.maxActiveConn = maxActiveConn;
            return this;
        }

        public Builder setMaxIdleConn(int maxIdleConn) {
            config.maxIdleConn = maxIdleConn;
            return this;
        }

        public Builder setReadTimeoutMillis(int readTimeoutMillis) {
            config.readTimeoutMillis = readTimeoutMillis;
            return this;
        }

        public Builder setConnectionTimeoutMillis(int connectionTimeoutMillis) {
            config.connectionTimeoutMillis = connectionTimeoutMillis;
            return this;
        }

        public Builder setMaxWaitMillis(long maxWaitMillis) {
            config.maxWaitMillis = maxWaitMillis;
            return this;
        }

        public Builder setCachePrivilege(CachePrivilege cachePrivilege) {
            config.cachePrivilege = cachePrivilege;
            return this;
        }

        public Builder setSsl(boolean ssl) {
            config.ssl = ssl;
            return this;
        }

        public Builder setRedisPort(int redisPort) {
            config.redisPort = redisPort;
            return this;
        }

        public RedisPoolConfig build() {
            return config;
        }
    }
}
