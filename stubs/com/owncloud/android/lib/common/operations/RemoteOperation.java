/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.common.operations;

import android.os.Handler;

import com.owncloud.android.lib.common.OwnCloudClient;

public abstract class RemoteOperation {

    protected abstract RemoteOperationResult run(OwnCloudClient client);

    public RemoteOperationResult execute(OwnCloudClient client) {
        if (client == null || client.getCredentials() == null)
            return new RemoteOperationResult(new IllegalStateException("Not signed in"));
        return run(client);
    }

    /** Runs in the background and reports to the listener through the handler. */
    public Thread execute(OwnCloudClient client, OnRemoteOperationListener listener, Handler handler) {
        Thread thread = new Thread(() -> {
            RemoteOperationResult result = execute(client);
            handler.post(() -> listener.onRemoteOperationFinish(this, result));
        });
        thread.start();
        return thread;
    }
}
