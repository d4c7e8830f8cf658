/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core.v2.files;

public class FolderMetadata extends Metadata {
    FolderMetadata(String name, String pathDisplay) {
        super(name, pathDisplay);
    }
}
