/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core;

import com.dropbox.core.http.HttpRequestor;

public class DbxRequestConfig {
    public final String clientIdentifier;

    private DbxRequestConfig(String clientIdentifier) {
        this.clientIdentifier = clientIdentifier;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public static class Builder {
        private final String clientIdentifier;

        Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        /**
         * The requestor is dropped here; the SDK sends every request through it.
         */
        public Builder withHttpRequestor(HttpRequestor requestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier);
        }
    }
}
