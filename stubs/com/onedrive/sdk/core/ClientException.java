/* Stand-in for the OneDrive SDK for Android (not served by any registry): see extensions.OneDriveClient. */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {
    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
