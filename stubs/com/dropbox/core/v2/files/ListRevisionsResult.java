/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core.v2.files;

import java.util.List;

public class ListRevisionsResult {
    private final List<FileMetadata> entries;

    ListRevisionsResult(List<FileMetadata> entries) {
        this.entries = entries;
    }

    public List<FileMetadata> getEntries() {
        return entries;
    }
}
