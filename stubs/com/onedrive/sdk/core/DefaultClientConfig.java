/* Stand-in for the OneDrive SDK for Android (not served by any registry): see extensions.OneDriveClient. */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public class DefaultClientConfig implements IClientConfig {
    private final MSAAuthenticator authenticator;
    private final Logger logger = new Logger();

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    /**
     * Keeps only the authenticator and a logger, whereas the SDK's config also supplies an HTTP
     * provider, executors and a serializer.
     */
    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
