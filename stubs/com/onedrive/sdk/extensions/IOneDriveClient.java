/* Stand-in for the OneDrive SDK's client interface: see OneDriveClient. */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IOneDriveClient {
    OneDriveClient.Drive getDrive();

    MSAAuthenticator getAuthenticator();
}
