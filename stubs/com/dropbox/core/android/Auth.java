/*
 * Stand-in for the Dropbox SDK's OAuth helper: sign-in succeeds at once for a local account (the
 * folder that stands for the storage, see standin.LocalCloud), without asking any server. As with
 * the real flow, the app reads the token when it resumes.
 */
package com.dropbox.core.android;

import android.content.Context;

public class Auth {
    private static String token;

    public static void startOAuth2Authentication(Context context, String appKey) {
        token = "local-" + appKey;
    }

    public static String getOAuth2Token() {
        return token;
    }
}
