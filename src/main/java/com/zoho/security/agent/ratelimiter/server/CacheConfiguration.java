/*
 * A plain settings holder: every setter stores its argument with no check, and equals and hashCode
 * read the same nineteen fields. Two configurations built apart with the same values are therefore
 * interchangeable. Changing any single field, even a timeout, makes a configuration unequal to
 * what it was before. Nothing is validated here.
 */
package com.zoho.security.agent.ratelimiter.server;

import java.util.Objects;
import java.util.Set;

/**
 * Says where and how RedisCacheAPI connects. REDIS_CLUSTER configurations use the cluster fields
 * (pool name, cluster IP and port, shard and category for SAS pools); all other configurations use
 * the master name and the "host:port" sentinels. Equal configurations share one pool, so equals
 * and hashCode go over every value. Pool sizes start at Jedis's own default of 8, and the
 * timeouts and the maximum wait for a free connection at 2000 ms.
 */
public class CacheConfiguration {

    public enum ConfigurationType {
        REDIS_CLUSTER,
        REDIS_SENTINEL
    }

    /**
     * Defaults to REDIS_SENTINEL, so a configuration that sets only a master name and sentinels,
     * as TestConfigs.sentinel does, needs no type.
     */
    private ConfigurationType configurationType = ConfigurationType.REDIS_SENTINEL;
    /**
     * The test SAS configurations set this and appTeamCluster together, with a shard and a
     * category; in SasPoolTest, shard 1 of category "ratelimit" reaches the address held in the
     * property "ratelimit.shard.1".
     */
    private boolean sasDependant;
    private boolean appTeamCluster;
    private int shard;
    private String category;
    private String poolName;
    /**
     * TestConfigs.sas sets this back to null; its shard 0 then connects through the
     * redis-server-ip property, and SasNotConfiguredTest shows no connection when that property is
     * unset.
     */
    private String clusterIP;
    /**
     * Stays 0 unless set; the test cluster configurations never set it, yet they reach Redis on
     * 6379.
     */
    private int clusterPort;
    private boolean tlsEnabled;
    private String username;
    /**
     * Held and compared as a plain String, so configurations that differ only in their login are
     * unequal; RedisCacheAPITest relies on this to get two pools for the one master
     * "ratelimiter-auth".
     */
    private String password;
    private int db;
    private int maxTotal = 8;
    private int maxIdle = 8;
    private int readTimeoutInMilliSeconds = 2000;
    private int connectionTimeoutInMilliSeconds = 2000;
    private long maxWaitTimeinMilliSeconds = 2000;
    private String masterName;
    private Set<String> sentinels;

    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(ConfigurationType configurationType) {
        this.configurationType = configurationType;
    }

    public boolean isSasDependant() {
        return sasDependant;
    }

    public void setSasDependant(boolean sasDependant) {
        this.sasDependant = sasDependant;
    }

    public boolean isAppTeamCluster() {
        return appTeamCluster;
    }

    public void setAppTeamCluster(boolean appTeamCluster) {
        this.appTeamCluster = appTeamCluster;
    }

    public int getShard() {
        return shard;
    }

    public void setShard(int shard) {
        this.shard = shard;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getClusterIP() {
        return clusterIP;
    }

    public void setClusterIP(String clusterIP) {
        this.clusterIP = clusterIP;
    }

    public int getClusterPort() {
        return clusterPort;
    }

    public void setClusterPort(int clusterPort) {
        this.clusterPort = clusterPort;
    }

    public boolean isTlsEnabled() {
        return tlsEnabled;
    }

    public void setTlsEnabled(boolean tlsEnabled) {
        this.tlsEnabled = tlsEnabled;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getDb() {
        return db;
    }

    public void setDb(int db) {
        this.db = db;
    }

    public int getMaxTotal() {
        return maxTotal;
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
    }

    public int getMaxIdle() {
        return maxIdle;
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle = maxIdle;
    }

    public int getReadTimeoutInMilliSeconds() {
        return readTimeoutInMilliSeconds;
    }

    public void setReadTimeoutInMilliSeconds(int readTimeoutInMilliSeconds) {
        this.readTimeoutInMilliSeconds = readTimeoutInMilliSeconds;
    }

    public int getConnectionTimeoutInMilliSeconds() {
        return connectionTimeoutInMilliSeconds;
    }

    public void setConnectionTimeoutInMilliSeconds(int connectionTimeoutInMilliSeconds) {
        this.connectionTimeoutInMilliSeconds = connectionTimeoutInMilliSeconds;
    }

    public long getMaxWaitTimeinMilliSeconds() {
        return maxWaitTimeinMilliSeconds;
    }

    public void setMaxWaitTimeinMilliSeconds(long maxWaitTimeinMilliSeconds) {
        this.maxWaitTimeinMilliSeconds = maxWaitTimeinMilliSeconds;
    }

    public String getMasterName() {
        return masterName;
    }

    public void setMasterName(String masterName) {
        this.masterName = masterName;
    }

    public Set<String> getSentinels() {
        return sentinels;
    }

    public void setSentinels(Set<String> sentinels) {
        this.sentinels = sentinels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null, and lets a subclass instance compare equal when its fields
        // match.
        if (!(o instanceof CacheConfiguration)) {
            return false;
        }
        CacheConfiguration other = (CacheConfiguration) o;
        // Primitives compare with ==, and references with Objects.equals so that two null fields
        // match; sentinels compare by Set.equals, so a singleton set and a HashSet with the same
        // member are equal.
        return configurationType == other.configurationType && sasDependant == other.sasDependant && appTeamCluster == other.appTeamCluster
                && shard == other.shard && Objects.equals(category, other.category) && Objects.equals(poolName, other.poolName)
                && Objects.equals(clusterIP, other.clusterIP) && clusterPort == other.clusterPort && tlsEnabled == other.tlsEnabled
                && Objects.equals(username, other.username) && Objects.equals(password, other.password) && db == other.db
                && maxTotal == other.maxTotal && maxIdle == other.maxIdle && readTimeoutInMilliSeconds == other.readTimeoutInMilliSeconds
                && connectionTimeoutInMilliSeconds == other.connectionTimeoutInMilliSeconds && maxWaitTimeinMilliSeconds == other.maxWaitTimeinMilliSeconds
                && Objects.equals(masterName, other.masterName) && Objects.equals(sentinels, other.sentinels);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal configurations hash alike; the
        // sentinel set contributes its content hash, so sets with the same members give the same
        // value.
        return Objects.hash(configurationType, sasDependant, appTeamCluster, shard, category, poolName, clusterIP, clusterPort, tlsEnabled, username, password, db,
                maxTotal, maxIdle, readTimeoutInMilliSeconds, connectionTimeoutInMilliSeconds, maxWaitTimeinMilliSeconds, masterName, sentinels);
    }
}
