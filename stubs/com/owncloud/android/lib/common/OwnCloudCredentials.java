/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.common;

public class OwnCloudCredentials {
    private final String username;
    private final String password;

    OwnCloudCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getAuthToken() {
        return password;
    }
}
