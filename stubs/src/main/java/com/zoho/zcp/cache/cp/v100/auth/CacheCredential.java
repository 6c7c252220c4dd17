package com.zoho.zcp.cache.cp.v100.auth;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Stand-in for the credentials of a connection-pool handler. The provider is asked each time a
 * credential is needed, so it always gives the current one.
 */
public class CacheCredential {
    private final Supplier<Map<CachePrivilege, Credential>> credentialProvider;

    private CacheCredential(Supplier<Map<CachePrivilege, Credential>> credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    /**
     * Returns null when the provider has no credential for the privilege.
     */
    public Credential getCredential(CachePrivilege cachePrivilege) {
        return credentialProvider.get().get(cachePrivilege);
    }

    public static class Builder {
        private Supplier<Map<CachePrivilege, Credential>> credentialProvider;

        public Builder setCredentialProvider(Supplier<Map<CachePrivilege, Credential>> credentialProvider) {
            this.credentialProvider = credentialProvider;
            return this;
        }

        public CacheCredential build() {
            return new CacheCredential(credentialProvider);
        }
    }
}
