/* Stand-in for the OneDrive SDK for Android (not served by any registry): see extensions.OneDriveClient. */
package com.onedrive.sdk.logger;

public enum LoggerLevel {
    Error, Debug
}
