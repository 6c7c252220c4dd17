package com.zoho.security.agent.ratelimiter.server;

import com.zoho.jedis.v448.Jedis;

/**
 * A Lua script run by RedisCacheAPI.evalSHA. The script is loaded into a server the first time it
 * runs there, so it also runs on any shard and after the server's scripts were flushed.
 */
public class RedisLuaScript {
    private final String script;
    private volatile String sha1Hash;

    public RedisLuaScript(String script) {
        this.script = script;
    }

    /**
     * Returns the SHA-1 under which the script runs with EVALSHA on this connection's server,
     * loading the script there when that server does not hold it yet.
     */
    public String getScriptSha1Hash(Jedis jedis) {
        String hash = sha1Hash;
        if (hash == null || !jedis.scriptExists(hash)) {
            hash = jedis.scriptLoad(script);
            sha1Hash = hash;
        }
        return hash;
    }
}
