/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.resources.files;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.operations.RemoteOperation;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

/** The app never issues this operation; it only tests for its type. */
public class RemoveRemoteFileOperation extends RemoteOperation {
    @Override
    protected RemoteOperationResult run(OwnCloudClient client) {
        return new RemoteOperationResult(new UnsupportedOperationException("RemoveRemoteFileOperation"));
    }
}
