/* Stand-in for the ownCloud Android library (not served by any registry): see common.OwnCloudClient. */
package com.owncloud.android.lib.common.operations;

import java.util.ArrayList;

public class RemoteOperationResult {
    private final ArrayList<Object> data;
    private final Exception exception;

    public RemoteOperationResult(ArrayList<Object> data) {
        this.data = data;
        this.exception = null;
    }

    public RemoteOperationResult(Exception exception) {
        this.data = new ArrayList<>();
        this.exception = exception;
    }

    public boolean isSuccess() {
        // Success here means only that no exception was given; the library judges by its result
        // code.
        return exception == null;
    }

    public ArrayList<Object> getData() {
        return data;
    }

    public Exception getException() {
        return exception;
    }

    public String getLogMessage() {
        return isSuccess() ? "Operation finished with success" : exception.toString();
    }
}
