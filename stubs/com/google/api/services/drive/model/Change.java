/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

public class Change {
    private final File file;

    public Change(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
