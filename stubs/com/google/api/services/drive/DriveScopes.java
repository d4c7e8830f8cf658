/* Stand-in for the Google Drive v2 client's scopes: see Drive. */
package com.google.api.services.drive;

public class DriveScopes {
    public static final String DRIVE = "https://www.googleapis.com/auth/drive";
}
