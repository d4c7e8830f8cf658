/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

public class ParentReference {
    private final String id;
    private final boolean isRoot;

    public ParentReference(String id, boolean isRoot) {
        this.id = id;
        this.isRoot = isRoot;
    }

    public String getId() {
        return id;
    }

    public Boolean getIsRoot() {
        return isRoot;
    }
}
