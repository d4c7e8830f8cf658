/* Stand-in for the Dropbox v1 Android SDK (not served by any registry): see DropboxAPI. */
package com.dropbox.client2;

public abstract class ProgressListener {
    public long progressInterval() {
        return 500;
    }

    public abstract void onProgress(long bytes, long total);
}
