/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import standin.LocalCloud;

/** Lists a folder: the folder itself first, then its entries. */
public class ReadRemoteFolderOperation extends RemoteOperation {
    private final String remotePath;

    public ReadRemoteFolderOperation(String remotePath) {
        this.remotePath = remotePath;
    }

    @Override
    protected RemoteOperationResult run(OwnCloudClient client) {
        try {
            File folder = LocalCloud.file(remotePath);
            // A missing folder fails with FileNotFoundException here; the library reports it
            // through a result code.
            if (!folder.isDirectory())
                throw new FileNotFoundException(remotePath);
            ArrayList<Object> data = new ArrayList<>();
            data.add(new RemoteFile(folder));
            for (File f : LocalCloud.list(folder))
                data.add(new RemoteFile(f));
            return new RemoteOperationResult(data);
        } catch (Exception e) {
            return new RemoteOperationResult(e);
        }
    }
}
