/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

import java.util.List;

public class ParentList {
    private final List<ParentReference> items;

    public ParentList(List<ParentReference> items) {
        this.items = items;
    }

    public List<ParentReference> getItems() {
        return items;
    }
}
