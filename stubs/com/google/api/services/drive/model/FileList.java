/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
    private final List<File> items;

    public FileList(List<File> items) {
        this.items = items;
    }

    public List<File> getItems() {
        return items;
    }

    public String getNextPageToken() {
        return null;
    }

    public int size() {
        return items.size();
    }
}
