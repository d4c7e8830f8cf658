/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.OnDatatransferProgressListener;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.LocalCloud;

/** Copies a remote file to targetFolder + remotePath. */
public class DownloadRemoteFileOperation extends RemoteOperation {
    private final String remotePath;
    private final String targetFolder;
    private final List<OnDatatransferProgressListener> listeners = new ArrayList<>();

    public DownloadRemoteFileOperation(String remotePath, String targetFolder) {
        this.remotePath = remotePath;
        this.targetFolder = targetFolder;
    }

    public void addDatatransferProgressListener(OnDatatransferProgressListener listener) {
        listeners.add(listener);
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) {
        try {
            File source = LocalCloud.file(remotePath);
            File target = new File(targetFolder, remotePath);
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                LocalCloud.copy(source, out, (done, total) -> {
                    // This stub passes the running total as progressRate as well, where the
                    // library passes the bytes of the latest chunk.
                    for (OnDatatransferProgressListener l : listeners)
                        l.onTransferProgress(done, done, total, target.getName());
                });
            }
            return new RemoteOperationResult(new ArrayList<>());
        } catch (Exception e) {
            return new RemoteOperationResult(e);
        }
    }
}
