package com.zoho.zcp.cache.cp.v100.auth;

/**
 * Stand-in for the cache privileges a pool is made with.
 */
public enum CachePrivilege {
    AGENT_READ_WRITE,
    SAS_READ_WRITE
}
