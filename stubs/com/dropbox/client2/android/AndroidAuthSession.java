/*
 * Stand-in for the Dropbox v1 Android session: linking succeeds at once for a local account (the
 * folder of standin.LocalCloud), without asking any server.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String token;
    private boolean authenticated;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /**
     * The token pair is ignored here, so the session stays unlinked; the SDK stores it and reports
     * the session as linked.
     */
    public AndroidAuthSession(AppKeyPair appKeyPair, AccessTokenPair accessTokenPair) {
        this(appKeyPair);
    }

    public void setOAuth2AccessToken(String token) {
        this.token = token;
    }

    public boolean isLinked() {
        return token != null;
    }

    public void startOAuth2Authentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public String finishAuthentication() {
        if (!authenticated)
            throw new IllegalStateException("No authentication was started");
        token = "local-" + appKeyPair.key;
        return token;
    }

    public void unlink() {
        token = null;
        authenticated = false;
    }

    public String getOAuth2AccessToken() {
        return token;
    }
}
