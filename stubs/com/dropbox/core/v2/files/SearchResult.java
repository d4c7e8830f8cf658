/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core.v2.files;

import java.util.List;

public class SearchResult {
    private final List<SearchMatch> matches;

    SearchResult(List<SearchMatch> matches) {
        this.matches = matches;
    }

    public List<SearchMatch> getMatches() {
        return matches;
    }
}
