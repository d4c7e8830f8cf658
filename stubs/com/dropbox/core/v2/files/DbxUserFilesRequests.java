/* Stand-in for the Dropbox Java SDK (v2) file requests, served from standin.LocalCloud: see DbxClientV2. */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import standin.LocalCloud;

public class DbxUserFilesRequests {

    static Metadata metadata(File f) throws IOException {
        String path = LocalCloud.path(f);
        return f.isDirectory() ? new FolderMetadata(f.getName(), path)
                : new FileMetadata(f.getName(), path, new Date(f.lastModified()), f.length());
    }

    private static File existing(String path) throws DbxException {
        try {
            File f = LocalCloud.file(path);
            if (!f.exists())
                throw new DbxException("path/not_found/: " + path);
            return f;
        } catch (IOException e) {
            throw new DbxException(e.toString());
        }
    }

    private static List<Metadata> all(List<File> files) throws DbxException {
        List<Metadata> result = new ArrayList<>();
        try {
            for (File f : files)
                result.add(metadata(f));
        } catch (IOException e) {
            throw new DbxException(e.toString());
        }
        return result;
    }

    public ListFolderResult listFolder(String path) throws DbxException {
        return listFolderBuilder(path).start();
    }

    public ListFolderBuilder listFolderBuilder(String path) {
        return new ListFolderBuilder(path);
    }

    /**
     * Only changes to files that still exist are reported, never deletions, which the SDK returns
     * as deleted entries.
     */
    public ListFolderResult listFolderContinue(String cursor) throws DbxException {
        String folder = LocalCloud.cursorFolder(cursor);
        return new ListFolderResult(all(LocalCloud.changedSince(existing(folder), cursor)), LocalCloud.newCursor(folder));
    }

    /**
     * At most the file's current state comes back, and nothing for a folder; the SDK lists up to
     * limit past revisions.
     */
    public ListRevisionsResult listRevisions(String path, long limit) throws DbxException {
        File f = existing(path);
        List<FileMetadata> entries = new ArrayList<>();
        if (limit > 0 && f.isFile())
            entries.add((FileMetadata) all(Collections.singletonList(f)).get(0));
        return new ListRevisionsResult(entries);
    }

    public SearchResult search(String path, String query) throws DbxException {
        List<SearchMatch> matches = new ArrayList<>();
        for (Metadata m : all(LocalCloud.search(existing(path), query)))
            matches.add(new SearchMatch(m));
        return new SearchResult(matches);
    }

    public Metadata getMetadata(String path) throws DbxException {
        return getMetadataBuilder(path).start();
    }

    public GetMetadataBuilder getMetadataBuilder(String path) {
        return new GetMetadataBuilder(path);
    }

    public DbxDownloader<FileMetadata> download(String path) throws DbxException {
        File f = existing(path);
        if (f.isDirectory())
            throw new DbxException("path/not_file/: " + path);
        return new DbxDownloader<>((FileMetadata) all(Collections.singletonList(f)).get(0), f);
    }

    public class ListFolderBuilder {
        private final String path;
        private boolean recursive;

        ListFolderBuilder(String path) {
            this.path = path;
        }

        public ListFolderBuilder withRecursive(Boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        /**
         * includeDeleted is ignored here; with true the SDK also lists deleted entries.
         */
        public ListFolderBuilder withIncludeDeleted(Boolean includeDeleted) {
            return this;
        }

        public ListFolderResult start() throws DbxException {
            File dir = existing(path);
            return new ListFolderResult(all(recursive ? LocalCloud.walk(dir) : LocalCloud.list(dir)), LocalCloud.newCursor(path));
        }
    }

    public class GetMetadataBuilder {
        private final String path;

        GetMetadataBuilder(String path) {
            this.path = path;
        }

        public GetMetadataBuilder withIncludeDeleted(Boolean includeDeleted) {
            return this;
        }

        public Metadata start() throws DbxException {
            return all(Collections.singletonList(existing(path))).get(0);
        }
    }
}
