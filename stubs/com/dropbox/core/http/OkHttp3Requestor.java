/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core.http;

public class OkHttp3Requestor extends HttpRequestor {
    public OkHttp3Requestor(Object client) {
    }

    public static Object defaultOkHttpClient() {
        return new Object();
    }
}
