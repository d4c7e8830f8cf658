/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.common;

public class OwnCloudCredentials {
    private final String password;

    OwnCloudCredentials(String username, String password) {
        this.password = password;
    }

    public String getAuthToken() {
        return password;
    }
}
