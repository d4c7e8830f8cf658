/*
 * Stand-in for the Google Drive v2 client, which can only talk to Google's servers. Requests are
 * served from the folder that stands for the account (standin.LocalCloud): a file's id is its
 * account path, encoded; "root" is the folder itself. Queries understand the clauses the app sends
 * ("title='x'", "'id' in parents", "trashed=false"); a change id is a modification time in ms; a
 * file's only revision is its current state.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Revision;
import com.google.api.services.drive.model.RevisionList;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.LocalCloud;

public class Drive {

    private Drive() {
    }

    public static class Builder {
        /**
         * All three arguments are dropped, so no credential is checked; the library's builder
         * sends each request through them.
         */
        public Builder(Object transport, Object jsonFactory, GoogleAccountCredential credential) {
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Drive build() {
            return new Drive();
        }
    }

    static String id(java.io.File f) throws IOException {
        return LocalCloud.id(f);
    }

    static java.io.File file(String id) throws IOException {
        return LocalCloud.byId(id);
    }

    static File model(java.io.File f) throws IOException {
        java.io.File parent = f.getParentFile();
        List<ParentReference> parents = new ArrayList<>();
        if (!id(f).equals("root"))
            parents.add(new ParentReference(id(parent), id(parent).equals("root")));
        return new File(id(f), f.getName(), parents, new DateTime(f.lastModified()), f.isDirectory() ? null : f.length());
    }

    public Files files() {
        return new Files();
    }

    public Changes changes() {
        return new Changes();
    }

    public Parents parents() {
        return new Parents();
    }

    public Revisions revisions() {
        return new Revisions();
    }

    public class Files {
        public List list() {
            return new List();
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public class List {
            private String q = "";
            private Integer maxResults;
            private String pageToken;

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public List setMaxResults(Integer maxResults) {
                this.maxResults = maxResults;
                return this;
            }

            public List setPageToken(String pageToken) {
                this.pageToken = pageToken;
                return this;
            }

            public String getPageToken() {
                return pageToken;
            }

            public FileList execute() throws IOException {
                String title = null, parent = null;
                // Only title and parent clauses are read, and everything else in q, such as
                // trashed=false, is ignored; Drive applies the whole query.
                Matcher m = Pattern.compile("title\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents").matcher(q);
                while (m.find()) {
                    if (m.group(1) != null) title = unescape(m.group(1));
                    else parent = unescape(m.group(2));
                }
                java.util.List<java.io.File> candidates = parent != null ? LocalCloud.list(file(parent)) : LocalCloud.walk(LocalCloud.root());
                java.util.List<File> items = new ArrayList<>();
                for (java.io.File f : candidates)
                    if ((title == null || f.getName().equals(title)) && (maxResults == null || items.size() < maxResults))
                        items.add(model(f));
                return new FileList(items);
            }

            private String unescape(String value) {
                return value.replace("\\'", "'").replace("\\\\", "\\");
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public File execute() throws IOException {
                return model(file(fileId));
            }

            public InputStream executeMediaAsInputStream() throws IOException {
                return new FileInputStream(file(fileId));
            }
        }
    }

    public class Changes {
        public List list() {
            return new List();
        }

        public class List {
            private String pageToken;
            private Long startChangeId;

            public List setPageToken(String pageToken) {
                this.pageToken = pageToken;
                return this;
            }

            public String getPageToken() {
                return pageToken;
            }

            /**
             * Ignored here: deletions are never reported, while Drive lists them when this is
             * true.
             */
            public List setIncludeDeleted(Boolean includeDeleted) {
                return this;
            }

            public List setStartChangeId(Long startChangeId) {
                this.startChangeId = startChangeId;
                return this;
            }

            public ChangeList execute() throws IOException {
                long largest = System.currentTimeMillis();
                java.util.List<Change> items = new ArrayList<>();
                for (java.io.File f : LocalCloud.walk(LocalCloud.root()))
                    if (startChangeId == null || f.lastModified() >= startChangeId)
                        items.add(new Change(model(f)));
                return new ChangeList(items, largest);
            }
        }
    }

    public class Parents {
        public List list(String fileId) {
            return new List(fileId);
        }

        public class List {
            private final String fileId;

            List(String fileId) {
                this.fileId = fileId;
            }

            public ParentList execute() throws IOException {
                return new ParentList(model(file(fileId)).getParents());
            }
        }
    }

    public class Revisions {
        public List list(String fileId) {
            return new List(fileId);
        }

        public class List {
            private final String fileId;

            List(String fileId) {
                this.fileId = fileId;
            }

            public RevisionList execute() throws IOException {
                java.io.File f = file(fileId);
                // One revision, the current state, is returned; Drive lists every stored revision.
                return new RevisionList(Collections.singletonList(new Revision(Long.toString(f.lastModified()),
                        new DateTime(f.lastModified()), f.length(), fileId)));
            }
        }
    }
}
