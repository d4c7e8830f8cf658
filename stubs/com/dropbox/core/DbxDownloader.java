/* Stand-in for the Dropbox Java SDK (v2), which can only talk to Dropbox's servers: see DbxClientV2. */
package com.dropbox.core;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import standin.LocalCloud;

public class DbxDownloader<R> {
    private final R result;
    private final File file;

    public DbxDownloader(R result, File file) {
        this.result = result;
        this.file = file;
    }

    public R getResult() {
        return result;
    }

    public R download(OutputStream out) throws DbxException, IOException {
        LocalCloud.copy(file, out, null);
        return result;
    }
}
