/* Stand-in for the OneDrive SDK for Android (not served by any registry): see extensions.OneDriveClient. */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
