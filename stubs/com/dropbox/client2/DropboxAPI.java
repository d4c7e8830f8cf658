/*
 * Stand-in for the Dropbox v1 Android SDK (not served by any registry; its API is retired). Every
 * request is served from the folder that stands for the account (standin.LocalCloud): listing,
 * metadata, name search, revisions (the file's current state), delta since a cursor and download.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.LocalCloud;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    public static class Entry {
        public String modified;
        public String path;
        public long bytes;
        public boolean isDir;
        public List<Entry> contents;

        Entry(File f) throws IOException {
            path = LocalCloud.path(f);
            if (path.isEmpty())
                path = "/";
            isDir = f.isDirectory();
            bytes = isDir ? 0 : f.length();
            modified = RESTUtility.formatDate(new Date(f.lastModified()));
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        public String parentPath() {
            return path.equals("/") ? "" : path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    public static class DeltaEntry<MD> {
        public final String lcPath;
        public final MD metadata;

        DeltaEntry(String lcPath, MD metadata) {
            this.lcPath = lcPath;
            this.metadata = metadata;
        }
    }

    public static class DeltaPage<MD> {
        public final boolean reset;
        public final List<DeltaEntry<MD>> entries;
        public final String cursor;
        public final boolean hasMore;

        DeltaPage(boolean reset, List<DeltaEntry<MD>> entries, String cursor) {
            this.reset = reset;
            this.entries = entries;
            this.cursor = cursor;
            // hasMore is always false here, so one page carries every change; the SDK's delta can
            // split changes over pages and set it true.
            this.hasMore = false;
        }
    }

    public static class DropboxFileInfo {
        private final Entry metadata;

        DropboxFileInfo(Entry metadata) {
            this.metadata = metadata;
        }

        public Entry getMetadata() {
            return metadata;
        }

        public long getFileSize() {
            return metadata.bytes;
        }
    }

    private static File existing(String path) throws IOException {
        File f = LocalCloud.file(path);
        if (!f.exists())
            throw new IOException("Not found: " + path);
        return f;
    }

    public DeltaPage<Entry> delta(String cursor) throws IOException {
        List<DeltaEntry<Entry>> entries = new ArrayList<>();
        // Only files that exist are reported; the SDK also reports deletions, as entries whose
        // metadata is null.
        for (File f : LocalCloud.changedSince(LocalCloud.root(), cursor)) {
            Entry e = new Entry(f);
            entries.add(new DeltaEntry<>(e.path.toLowerCase(), e));
        }
        return new DeltaPage<>(cursor == null, entries, LocalCloud.newCursor(""));
    }

    public List<Entry> revisions(String path, int revLimit) throws IOException {
        // Only the current state is returned, whatever positive revLimit is asked; the SDK lists
        // up to revLimit past revisions.
        return revLimit > 0 ? Collections.singletonList(new Entry(existing(path))) : new ArrayList<>();
    }

    public List<Entry> search(String path, String query, int fileLimit, boolean includeDeleted) throws IOException {
        List<Entry> result = new ArrayList<>();
        for (File f : LocalCloud.search(existing(path), query))
            if (fileLimit <= 0 || result.size() < fileLimit)
                result.add(new Entry(f));
        return result;
    }

    public DropboxFileInfo getFile(String path, String rev, OutputStream os, ProgressListener listener) throws IOException {
        File f = existing(path);
        LocalCloud.copy(f, os, listener == null ? null : listener::onProgress);
        return new DropboxFileInfo(new Entry(f));
    }

    /**
     * hash and rev are ignored here; in the SDK a matching hash ends the call with a not-modified
     * server exception, and rev picks an older revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws IOException {
        File f = existing(path);
        Entry e = new Entry(f);
        if (list && f.isDirectory()) {
            e.contents = new ArrayList<>();
            for (File child : LocalCloud.list(f))
                e.contents.add(new Entry(child));
        }
        return e;
    }
}
