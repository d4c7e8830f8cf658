/*
 * Shared by the cloud stand-ins in stubs/ (Dropbox, Google Drive, OneDrive, ownCloud): one folder on
 * this machine stands for the signed-in account's storage. Its path is the system property
 * "cloud.folder" (default: <java.io.tmpdir>/cloud). Paths are account paths such as "/Papers/a.db";
 * a change cursor holds the time of the listing that made it.
 */
package standin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

public final class LocalCloud {
    private LocalCloud() {
    }

    public static File root() {
        File root = new File(System.getProperty("cloud.folder", System.getProperty("java.io.tmpdir") + "/cloud"));
        root.mkdirs();
        return root;
    }

    /** The file at an account path; ".." and "." segments are resolved, but never above the root. */
    public static File file(String path) throws IOException {
        File root = root().getCanonicalFile();
        File f = new File(root, path == null ? "" : path).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath()))
            throw new IOException("Outside the account: " + path);
        return f;
    }

    /** The account path of a file: "" for the root, else "/a/b". */
    public static String path(File f) throws IOException {
        String root = root().getCanonicalPath();
        return f.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/');
    }

    /** An opaque id for a file: its account path, encoded; "root" for the folder itself. */
    public static String id(File f) throws IOException {
        String path = path(f);
        return path.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    /** The existing file with the given id. */
    public static File byId(String id) throws IOException {
        try {
            File f = file(id.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
            if (f.exists())
                return f;
        } catch (IllegalArgumentException e) {
            // not an id of this account
        }
        throw new FileNotFoundException("File not found: " + id);
    }

    public static List<File> list(File dir) {
        File[] files = dir.listFiles();
        List<File> result = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        result.sort(Comparator.comparing(File::getName));
        return result;
    }

    /** Every file and folder below dir, depth first. */
    public static List<File> walk(File dir) {
        List<File> result = new ArrayList<>();
        for (File f : list(dir)) {
            result.add(f);
            if (f.isDirectory())
                result.addAll(walk(f));
        }
        return result;
    }

    /** Files and folders whose name holds the query, ignoring case. */
    public static List<File> search(File dir, String query) {
        List<File> result = new ArrayList<>();
        for (File f : walk(dir))
            if (f.getName().toLowerCase().contains(query.toLowerCase()))
                result.add(f);
        return result;
    }

    /** Entries below dir changed after the time in the cursor (all of them for a null cursor). */
    public static List<File> changedSince(File dir, String cursor) {
        long since = cursor == null ? Long.MIN_VALUE : cursorTime(cursor);
        List<File> result = new ArrayList<>();
        for (File f : walk(dir))
            if (f.lastModified() > since)
                result.add(f);
        return result;
    }

    public static String newCursor(String folder) {
        return System.currentTimeMillis() + ":" + (folder == null ? "" : folder);
    }

    public static long cursorTime(String cursor) {
        return Long.parseLong(cursor.substring(0, cursor.indexOf(':')));
    }

    public static String cursorFolder(String cursor) {
        return cursor.substring(cursor.indexOf(':') + 1);
    }

    /** Copies the file into out, reporting the bytes written so far; returns the size. */
    public static long copy(File f, OutputStream out, Progress progress) throws IOException {
        long done = 0, total = f.length();
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                if (progress != null)
                    progress.progress(done, total);
            }
        }
        out.flush();
        return done;
    }

    public interface Progress {
        void progress(long done, long total);
    }
}
