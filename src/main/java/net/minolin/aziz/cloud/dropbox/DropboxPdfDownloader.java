/*
 * Downloads each requested Dropbox file into a folder under the fragment's app files directory,
 * then opens it in a viewer app chosen by MIME type. onPreExecute hands the latch `cdl` to the
 * activity's permission check, and doInBackground blocks on it before any transfer. Every failure
 * stores a message in `errorMsg` and cancels the task, which routes completion to onCancelled
 * instead of onPostExecute. `totalBytes`, taken from the Dropbox metadata, is compared with the
 * local file length both before opening and in onPostExecute.
 */
package net.minolin.aziz.cloud.dropbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dropbox.client2.ProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.util.Util;

/**
 * Asynchronous task downloading a file from Dropbox to local storage and opening it in a viewer app.
 */
public class DropboxPdfDownloader extends AsyncTask<String, Integer, File> {
    ProgressBar pb;
    Context context;
    ImageView img;
    long totalBytes = 0;
    ExtendedFragment parent;
    CloudManager cloudManager;
    String dbPath;
    /**
     * When this equals 2, the remote path gets a "../" prefix relative to `dbPath`.
     */
    int PAPERS_VERSION;
    /**
     * "nopdf" and "error unknown" are sentinel values that onCancelled maps to resource strings;
     * any other text is shown after the cancel alert.
     */
    String errorMsg = "";
    String app_folder;
    /**
     * Count of one, so a single countDown releases the waiting background thread.
     */
    CountDownLatch cdl = new CountDownLatch(1);

    public DropboxPdfDownloader(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath) {
        this.pb = pb;
        this.context = context;
        this.img = img;
        this.parent = parent;
        cloudManager = parent.getCloudManager();
        this.dbPath = dbPath;
        // A null or empty path falls back to the listener's database path.
        if (this.dbPath == null || this.dbPath.equals(""))
            this.dbPath = parent.getListener().getDBPath();
        PAPERS_VERSION = parent.getListener().getPapersVersion().value;
    }


    @Override
    protected void onPreExecute() {
        ((MainActivity) parent.getActivity()).checkPermission(cdl);
        // Balanced by the decrement in whichever of onCancelled or onPostExecute runs at the end.
        parent.getListener().increaseDownloadingCount();
        parent.print("IL repassera par là");
    }

    @Override
    protected File doInBackground(String... filenames) {
        File res = null;
        try {
            // An interrupted wait is only logged, and the download still proceeds.
            cdl.await();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Files are fetched in order and only the last result is returned; the loop stops at the
        // first cancellation.
        for (String filename : filenames) {
            res = download(filename);
            if (isCancelled()) break;
        }
        return res;
    }

    public File download(String filename) {
        File f = null;

        // When not signed in, this only starts sign-in and returns null, so onPostExecute reports
        // a failed download.
        if (cloudManager.signInStatus != CloudManager.SignInStatus.SIGNED_IN) {
            cloudManager.signIn();

        } else {
            FileOutputStream fos = null;
            Log.v("yoyo", filename);
            // For "a/b/c.pdf" this yields "c.pdf".
            String file_name = filename.substring(filename.lastIndexOf("/") + 1);

            app_folder = context.getString(R.string.folder_name);

            String app_files_dir = parent.getAppFilesDir();

            try {
                File root = new File(app_files_dir + "/" + app_folder);
                if (!root.exists()) root.mkdirs();
                File temp = new File(app_files_dir + "/" + app_folder + "/Temp");
                if (!temp.exists()) temp.mkdirs();


                Log.v("yoyo", file_name);
                // Cuts at the last occurrence of the bare name, so "a/b/c.pdf" gives the folder
                // "a/b/".
                File targetFolder = new File(app_files_dir + "/" + app_folder + "/" + filename.substring(0, filename.lastIndexOf(file_name)));
                f = new File(app_files_dir + "/" + app_folder + "/" + filename);
                // Rejects names such as "../x.pdf" that resolve outside the app folder; `f` is
                // cleared first so onCancelled has no file to delete.
                if (!isInside(root, f)) {
                    f = null;
                    throw new IOException("Invalid file name: " + filename);
                }
                if (!targetFolder.exists()) targetFolder.mkdirs();
                fos = new FileOutputStream(f);

                String db_path;
                // Version 2 with "a/b/c.pdf" requests dbPath + "/../a/b/c.pdf".
                if (PAPERS_VERSION == 2) db_path = "../" + filename;
                else db_path = filename;
                // The byte count from the returned metadata is the reference size for the later
                // completeness checks.
                totalBytes = ((DropboxManager) cloudManager)
                        .dropboxAPI.getFile(dbPath + "/" + db_path, null, fos, new ProgressListener() {
                            @Override
                            public long progressInterval() {
                                return 200;
                            }

                            @Override
                            public void onProgress(long progress, long total) {
                                // The cancel message is set here so a cancel during the transfer
                                // is reported as such; otherwise, for example, 512 of 2048 bytes
                                // publishes 25.
                                if (isCancelled()) {
                                    errorMsg = parent.getString(R.string.alert_dropbox_cancelled_operation);
                                    cancel(true);
                                    Log.v("yoyo", "Dropbox download of database cancelled");
                                } else publishProgress((int) ((progress * 100) / total));
                            }
                        }).getMetadata().bytes;

            } catch (Exception e) {
                Log.v("yoyo", "problem: " + e.toString());
                errorMsg = e.toString();
                // Covers the invalid-name exception as well as transfer errors, so each ends in
                // onCancelled.
                cancel(true);
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                        Log.v("yoyo", "file closed");


                        // The file is opened only when its size matches the byte count in the
                        // Dropbox metadata and the task was not cancelled meanwhile. Any other
                        // size counts as an unknown error.
                        if (f.exists() && f.length() == totalBytes && !isCancelled()) {
                            // Same path as `f`, rebuilt from the same components.
                            File pdfFile = new File(app_files_dir + "/" + app_folder + "/" + filename);
                            MimeTypeMap myMime = MimeTypeMap.getSingleton();
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(Util.uriEncode(pdfFile.getName()));
                            String mimeType = myMime.getMimeTypeFromExtension(fileExtension);
                            if (mimeType == null) mimeType = "*/*";
                            if (pdfFile.exists()) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Util.UriForFile(context, pdfFile), mimeType);
                                    // The read grant lets the viewer app open the URI from
                                    // Util.UriForFile, and no-history keeps the viewer off the
                                    // back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // Sentinel mapped in onCancelled to the missing-reader
                                    // message.
                                    errorMsg = "nopdf";
                                    cancel(true);
                                }

                            } else {
                                errorMsg = context.getString(R.string.alert_no_file_found);
                                cancel(true);
                            }
                        } else if (!isCancelled()) {
                            // A size mismatch with no earlier cancellation becomes the generic
                            // error.
                            errorMsg = "error unknown";
                            cancel(true);
                        }
                    }
                } catch (IOException e) {
                    errorMsg = e.toString();
                    Log.v("yoyo", "other problem" + e.toString());
                    cancel(true);
                }

            }
        }
        return f;
    }

    /**
     * Both paths are made canonical so ".." segments are resolved before the prefix test.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/x/root2" from matching the base
        // "/x/root".
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return filePath.startsWith(basePath);
    }

    @Override
    protected void onCancelled(File f) {

        // Removes a partial or unopened download; `f` is null when the name was rejected, so
        // nothing outside the folder is touched.
        if (f != null && f.exists()) f.delete();

        try {
            // Sentinels become resource strings, and any other message, such as an exception text,
            // is shown verbatim.
            switch (errorMsg) {
                case "nopdf":
                    parent.alert(context.getString(R.string.error_nopdfreader));
                    break;
                case "error unknown":
                    parent.alert(context.getString(R.string.alert_oncancel) + " " + context.getString(R.string.alert_error));
                    break;
                default:
                    parent.alert(context.getString(R.string.alert_oncancel) + " " + errorMsg);
                    break;
            }
            pb.setProgress(0);
            pb.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.download_white);

        } catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error) + e.toString());
        }
        // Runs even after the catch above, keeping the downloading count balanced.
        parent.getListener().decreaseDownloadingCount();
        Util.dismissWaitPopup(parent, context);
    }

    @Override
    protected void onPostExecute(File f) {
        try {
            pb.setVisibility(View.INVISIBLE);
            pb.setProgress(0);
        } catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error) + e.toString());
        }
        parent.getListener().decreaseDownloadingCount();
        // A null file, for example after triggering sign-in, or a size mismatch takes the failure
        // branch.
        if (f != null && f.exists() && f.length() == totalBytes) {
            onSuccess();
        } else {
            try {
                parent.alert(context.getString(R.string.alert_downloadfailed) + " " + context.getString(R.string.alert_verifyconnection));
                img.setImageResource(R.drawable.download_white);
            } catch (NullPointerException e) {
                parent.alert(context.getString(R.string.alert_error) + e.toString());
            }

        }
        Util.dismissWaitPopup(parent, context);
    }

    /**
     * Empty hook that subclasses can override to react to a completed download.
     */
    protected void onSuccess() {
    }
}
