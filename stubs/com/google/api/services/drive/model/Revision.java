/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

public class Revision {
    private final String id;
    private final DateTime modifiedDate;
    private final Long fileSize;
    private final String selfLink;

    /**
     * Fixed at construction here, unlike the Drive v2 model, which is a mutable GenericJson with
     * setters.
     */
    public Revision(String id, DateTime modifiedDate, Long fileSize, String selfLink) {
        this.id = id;
        this.modifiedDate = modifiedDate;
        this.fileSize = fileSize;
        this.selfLink = selfLink;
    }

    public String getId() {
        return id;
    }

    public DateTime getModifiedDate() {
        return modifiedDate;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public String getSelfLink() {
        return selfLink;
    }
}
