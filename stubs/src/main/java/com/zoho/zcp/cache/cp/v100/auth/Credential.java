package com.zoho.zcp.cache.cp.v100.auth;

/**
 * Stand-in for a Redis login. A null username means password-only authentication.
 */
public class Credential {
    private final String username;
    private final String password;

    public Credential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
