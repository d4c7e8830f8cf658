/* Stand-in for the Google Drive v2 client model: see com.google.api.services.drive.Drive. */
package com.google.api.services.drive.model;

import java.util.List;

public class ChangeList {
    private final List<Change> items;
    private final Long largestChangeId;

    public ChangeList(List<Change> items, Long largestChangeId) {
        this.items = items;
        this.largestChangeId = largestChangeId;
    }

    public List<Change> getItems() {
        return items;
    }

    public Long getLargestChangeId() {
        return largestChangeId;
    }

    /**
     * Always null in this stub, so a paging loop gets one page; the real client returns the
     * server's token.
     */
    public String getNextPageToken() {
        return null;
    }
}
