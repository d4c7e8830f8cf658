/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

import java.util.List;

public class RevisionList {
    private final List<Revision> items;

    public RevisionList(List<Revision> items) {
        this.items = items;
    }

    public List<Revision> getItems() {
        return items;
    }
}
