/*
 * Stand-in for the OneDrive SDK's Microsoft-account authenticator: the login succeeds at once for a
 * local account (the folder of standin.LocalCloud), without asking any server.
 */
package com.onedrive.sdk.authentication;

import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator {
    private boolean loggedIn;

    public abstract String getClientId();

    public abstract String[] getScopes();

    public void login() {
        loggedIn = getClientId() != null && getScopes().length > 0;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void logout(ICallback<Void> callback) {
        loggedIn = false;
        callback.success(null);
    }
}
