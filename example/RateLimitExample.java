import com.zoho.security.agent.ratelimiter.server.CacheConfiguration;
import com.zoho.security.agent.ratelimiter.server.RedisCacheAPI;

import java.util.Collections;

/**
 * Counts one request of a client in a one-minute window, as a rate limiter does, through the
 * sentinel on 127.0.0.1:26379 that watches the master "ratelimiter".
 */
public class RateLimitExample {

    public static void main(String[] args) {
        CacheConfiguration config = new CacheConfiguration();
        config.setMasterName("ratelimiter");
        config.setSentinels(Collections.singleton("127.0.0.1:26379"));

        String key = "ratelimit:example-client";
        long count = RedisCacheAPI.incrementAndGetValue(key, 1, config);
        if (count == 1) {
            RedisCacheAPI.setExpireTime(key, 60_000, config);
        }
        System.out.println("requests in this window: " + count + ", stored value: " + RedisCacheAPI.getValue(key, config));
    }
}
