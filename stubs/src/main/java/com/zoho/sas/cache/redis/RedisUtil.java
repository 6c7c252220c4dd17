package com.zoho.sas.cache.redis;

import com.zoho.conf.Configuration;

/**
 * Stand-in for the grid configuration: reads system properties, and gives "default" for a name
 * that is not set.
 */
public class RedisUtil {

    public static String getGridConfDetails(String name) {
        return Configuration.getString(name, "default");
    }
}
