/* Stand-in for the Google HTTP client's Android transport: Drive requests are served locally (see com.google.api.services.drive.Drive). */
package com.google.api.client.extensions.android.http;

public class AndroidHttp {
    public static Object newCompatibleTransport() {
        return new Object();
    }
}
