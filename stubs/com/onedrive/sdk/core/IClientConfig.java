/* Stand-in for the OneDrive SDK for Android (not served by any registry): see extensions.OneDriveClient. */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.logger.LoggerLevel;

public interface IClientConfig {
    MSAAuthenticator getAuthenticator();

    Logger getLogger();

    class Logger {
        private LoggerLevel level = LoggerLevel.Error;

        public void setLoggingLevel(LoggerLevel level) {
            this.level = level;
        }

        public LoggerLevel getLoggingLevel() {
            return level;
        }
    }
}
