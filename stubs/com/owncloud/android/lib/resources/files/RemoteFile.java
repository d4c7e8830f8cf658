/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.resources.files;

import java.io.File;
import java.io.IOException;

import standin.LocalCloud;

public class RemoteFile {
    private final String remotePath;
    private final long size;
    private final long modifiedTimestamp;

    RemoteFile(File f) throws IOException {
        String path = LocalCloud.path(f);
        remotePath = f.isDirectory() ? path + "/" : path;
        size = f.isDirectory() ? 0 : f.length();
        modifiedTimestamp = f.lastModified();
    }

    public String getRemotePath() {
        return remotePath;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public String getRemoteId() {
        // Derived from the path's hash in this stub, so it changes on rename; the library reads
        // the server's file id.
        return Integer.toHexString(remotePath.hashCode());
    }
}
