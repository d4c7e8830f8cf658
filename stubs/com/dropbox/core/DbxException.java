/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core;

public class DbxException extends Exception {
    public DbxException(String message) {
        super(message);
    }
}
