/* Stand-in for the Dropbox v1 Android SDK (not served by any registry): see DropboxAPI. */
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
