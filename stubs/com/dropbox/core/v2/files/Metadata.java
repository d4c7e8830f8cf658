/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core.v2.files;

public class Metadata {
    private final String name;
    private final String pathDisplay;

    Metadata(String name, String pathDisplay) {
        this.name = name;
        this.pathDisplay = pathDisplay;
    }

    public String getName() {
        return name;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }

    public String getPathLower() {
        return pathDisplay.toLowerCase();
    }
}
