/*
 * Downloads one or more files from the cloud account into the app's files folder and opens each
 * completed file in an external viewer. The background work waits on a latch handed to the
 * activity's permission check in onPreExecute. Then download() mirrors each remote relative path
 * under the app folder and streams the file through the CloudManager. Any failure records errorMsg
 * and cancels the task, so onCancelled shows the matching alert and deletes the returned file,
 * while normal completion reaches onPostExecute. Both end paths lower the downloading counter
 * raised in onPreExecute and dismiss the wait popup.
 */
package net.minolin.aziz.cloud.owncloud;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.util.Util;

public class OwnCloudPdfDownloader extends AsyncTask<String, Integer, File> {

    Context context;
    ProgressBar pb;
    ImageView img;
    ExtendedFragment parent;
    CloudManager cloudManager;
    String app_folder;
    String dbPath;
    /**
     * Byte count reported by downloadFile. A local file counts as complete only when its length
     * equals this value, which is checked after closing the stream and again in onPostExecute.
     */
    long totalBytes = 0;

    /**
     * Set before each cancel(true). onCancelled switches on it: "nopdf" and "error unknown" pick
     * fixed alerts, and any other text is shown as it is.
     */
    String errorMsg = "";
    /**
     * Count of one, awaited in doInBackground so that no download begins before the permission
     * check releases it.
     */
    CountDownLatch cdl = new CountDownLatch(1);

    int PAPERS_VERSION;

    /**
     * A null or empty dbPath falls back to the listener's database path. The papers version is
     * read once here and decides the remote path layout in download().
     */
    public OwnCloudPdfDownloader(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath) {
        this.pb = pb;
        this.context = context;
        this.img = img;
        this.parent = parent;
        this.cloudManager = parent.getCloudManager();
        this.dbPath=dbPath;
        if (this.dbPath == null || this.dbPath.equals("")) {
            this.dbPath = parent.getListener().getDBPath();
        }
        PAPERS_VERSION = parent.getListener().getPapersVersion().value;
    }
    @Override
    protected void onPreExecute() {
        ((MainActivity) parent.getActivity()).checkPermission(cdl);
        parent.getListener().increaseDownloadingCount();
        parent.print("IL repassera par là");
    }

    @Override
    protected File doInBackground(String... uris) {
        try {
            // Blocks the worker thread until the latch from onPreExecute reaches zero. An
            // interrupt is only logged, and the downloads go ahead.
            cdl.await();
        } catch (Exception e) {
            e.printStackTrace();
        }

        File result = null;
        // Files are fetched in order and only the last result is returned, so onCancelled and
        // onPostExecute see only that file. A cancellation stops the loop before the next URI.
        for (String uri : uris) {
            result = download(uri);
            if (isCancelled()) {
                break;
            }
        }
        return result;
    }

    /**
     * When the account isn't signed in, this only starts sign-in and returns null without
     * downloading, which onPostExecute reports as a failed download.
     */
    public File download(String uri) {
        File pdfFile = null;

        if (cloudManager.signInStatus != CloudManager.SignInStatus.SIGNED_IN) {
            cloudManager.signIn();
        } else {
            Log.v("yoyo", "Trying to download: " + uri);
            String fileName = uri.substring(uri.lastIndexOf("/") + 1);
            FileOutputStream outputStream = null;
            app_folder = context.getString(R.string.folder_name);
            String app_files_dir = parent.getAppFilesDir();
            try {
                File app_folder_path = new File(app_files_dir + "/" + app_folder);
                if (!app_folder_path.exists()) {
                    app_folder_path.mkdirs();
                }
                File appTempFile = new File(app_files_dir + "/" + app_folder + "/" + "Temp");
                if (!appTempFile.exists()) {
                    appTempFile.mkdirs();
                }
                Log.v("yoyo", fileName);
                // For uri "papers/a.pdf", fileName is "a.pdf", the target folder is <files>/<app
                // folder>/papers/ and the target file is <files>/<app folder>/papers/a.pdf.
                File targetFolder = new File(app_files_dir + "/" + app_folder + "/" + uri.substring(0, uri.lastIndexOf(fileName)));
                File targetFile = new File(app_files_dir + "/" + app_folder + "/" + uri);
                // Rejects relative paths such as "../x.pdf" whose canonical form leaves the app
                // folder, before the target folder or file is created.
                if (!isInsideFolder(app_folder_path, targetFile)) {
                    throw new IOException("Invalid file path: " + uri);
                }
                pdfFile = targetFile;
                if (!targetFolder.exists()) {
                    targetFolder.mkdirs();
                }
                outputStream = new FileOutputStream(pdfFile);
                String newUri = uri;
                // In version 2 the files sit one level above dbPath, so the remote path becomes
                // dbPath + "/../" + uri.
                if (PAPERS_VERSION==2) {
                    newUri="../"+uri;
                }

                // Hands the progress bar to the cloud manager before the transfer so that it can
                // show progress on it.
                cloudManager.currentPB = pb;
                totalBytes = cloudManager.downloadFile(dbPath + "/" + newUri, outputStream);
            } catch (Exception e) {
                Log.v("yoyo", "problem: " + e.toString());
                errorMsg = e.toString();
                cancel(true);
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        Log.v("yoyo", "file closed");
                        // The size check catches truncated transfers. A mismatch or an earlier
                        // cancellation falls to the "error unknown" branch.
                        if (pdfFile.exists() && pdfFile.length() == totalBytes && !isCancelled()) {
                            File newFile = new File(app_files_dir + "/" + app_folder + "/" + uri);
                            MimeTypeMap map = MimeTypeMap.getSingleton();
                            String ext = MimeTypeMap.getFileExtensionFromUrl(Util.uriEncode(newFile.getName()));
                            String type = map.getMimeTypeFromExtension(ext);
                            if (type == null)
                                type = "*/*";
                            if (newFile.exists()) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Util.UriForFile(context, newFile), type);
                                    // NO_HISTORY keeps the viewer out of the back stack, and the
                                    // read grant lets it open the content URI built for the file.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    errorMsg = "nopdf"; //error_nopdfreader
                                    cancel(true);
                                }

                            } else
                            {
                                errorMsg = context.getString(R.string.alert_no_file_found);
                                cancel(true);
                            }
                        } else {
                            errorMsg = "error unknown";
                            cancel(true);
                        }
                    } catch (IOException e) {
                        errorMsg = e.toString();
                        Log.v("yoyo", "other problem" + e.toString());
                        cancel(true);
                    }
                }

            }
        }
        return pdfFile;
    }

    /**
     * Compares canonical paths, so ".." segments are resolved first. The added trailing separator
     * stops a folder /data/app from matching /data/appx/file.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel(true). The returned file is
     * deleted so that a partial download isn't left behind.
     */
    @Override
    protected void onCancelled(File result) {
        if (result != null && result.exists()) {
            result.delete();
        }
        try {
            switch (errorMsg) {
                case "nopdf": //error_nopdfreader
                    parent.alert(context.getString(R.string.error_nopdfreader));
                    break;
                case "error unknown":
                    parent.alert(context.getString(R.string.alert_oncancel)+ " " + context.getString(R.string.alert_error));
                    break;
                default:
                    parent.alert(context.getString(R.string.alert_oncancel) + " " + errorMsg);
            }
            // Resets the row's progress bar and icon so the item can be downloaded again. A
            // NullPointerException from missing views only turns into an alert.
            pb.setProgress(0);
            pb.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.download_white);
        } catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error)+ e.toString());
        }
        // Runs whatever happened with the alerts above, so the counter raised in onPreExecute
        // stays balanced.
        parent.getListener().decreaseDownloadingCount();
        Util.dismissWaitPopup(parent,context);
    }

    @Override
    protected void onPostExecute(File result) {
        try {
            pb.setVisibility(View.INVISIBLE);
            pb.setProgress(0);
        } catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error)+ e.toString());
        }
        parent.getListener().decreaseDownloadingCount();
        // Success repeats the length check against totalBytes. A null result from a missing
        // sign-in lands in the failure alert.
        if (result != null && result.exists() && result.length() == totalBytes) {
            onSuccess();
        } else {
            try {
                parent.alert(context.getString(R.string.alert_downloadfailed) + " " + context.getString(R.string.alert_verifyconnection));
                img.setImageResource(R.drawable.download_white);
            } catch (NullPointerException e) {
                parent.alert(context.getString(R.string.alert_error)+ e.toString());
            }
        }
        Util.dismissWaitPopup(parent,context);
    }


    /**
     * Hook for subclasses, called only after a complete download. It is empty here.
     */
    protected void onSuccess(){

    }
}
