/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

public class File {
    private final String id;
    private final String title;
    private final List<ParentReference> parents;
    private final DateTime modifiedDate;
    private final Long fileSize;

    /**
     * Fields are fixed at construction in this stub; the Drive v2 model is a mutable GenericJson
     * with setters.
     */
    public File(String id, String title, List<ParentReference> parents, DateTime modifiedDate, Long fileSize) {
        this.id = id;
        this.title = title;
        this.parents = parents;
        this.modifiedDate = modifiedDate;
        this.fileSize = fileSize;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<ParentReference> getParents() {
        return parents;
    }

    public DateTime getModifiedDate() {
        return modifiedDate;
    }

    public Long getFileSize() {
        return fileSize;
    }
}
