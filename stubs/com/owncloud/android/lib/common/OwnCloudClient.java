/*
 * Stand-in for the ownCloud Android library (not served by any registry). The client signs in for a
 * local account, and its operations are served from the folder that stands for the account's
 * storage (standin.LocalCloud): folder listings and downloads.
 */
package com.owncloud.android.lib.common;

import android.net.Uri;

public class OwnCloudClient {
    private final Uri baseUri;
    private OwnCloudCredentials credentials;

    OwnCloudClient(Uri baseUri) {
        this.baseUri = baseUri;
    }

    public void setCredentials(OwnCloudCredentials credentials) {
        this.credentials = credentials;
    }

    public OwnCloudCredentials getCredentials() {
        return credentials;
    }

    public void clearCredentials() {
        credentials = null;
    }

    public String getCookiesString() {
        return credentials == null ? "" : "oc_sessionPassphrase=" + credentials.getAuthToken() + "; server=" + baseUri;
    }
}
