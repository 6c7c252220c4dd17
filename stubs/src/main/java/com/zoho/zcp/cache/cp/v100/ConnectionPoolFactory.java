package com.zoho.zcp.cache.cp.v100;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the factory of connection-pool handlers: one handler a name.
 */
public class ConnectionPoolFactory {
    private static final Map<String, ConnectionPoolHandler> HANDLERS = new ConcurrentHashMap<>();

    public static ConnectionPoolHandler getInstance(String name) {
        return HANDLERS.computeIfAbsent(name, handlerName -> new ConnectionPoolHandler());
    }
}
