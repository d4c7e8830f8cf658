/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core.v2.files;

import java.util.Date;

public class FileMetadata extends Metadata {
    private final Date serverModified;
    private final long size;

    FileMetadata(String name, String pathDisplay, Date serverModified, long size) {
        super(name, pathDisplay);
        this.serverModified = serverModified;
        this.size = size;
    }

    public Date getServerModified() {
        return serverModified;
    }

    public long getSize() {
        return size;
    }
}
