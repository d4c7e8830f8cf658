/*
 * Downloads one or more files from the cloud account into the app's files folder and opens each
 * finished file in an external viewer. The constructor registers the task and its progress bar as
 * the cloud manager's current ones. onPreExecute passes a latch to the activity's permission check
 * and raises the downloading count, and doInBackground waits on that latch before calling download
 * for each path. A failure sets errorMsg and cancels, so onCancelled deletes the file and shows
 * the message. Otherwise onPostExecute judges success by comparing the file's length with the byte
 * count the manager reported.
 */
package net.minolin.aziz.cloud.googledrive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.util.Util;

public class GoogleDrivePdfDownloader extends CloudPdfDownloader {
    public ProgressBar pb;
    Context context;
    String dbPath;
    int PAPERS_VERSION;
    ImageView img;
    ExtendedFragment parent;
    CloudManager cloudManager;
    /**
     * Byte count returned by cloudManager.downloadFile; the success checks compare it with the
     * written file's length, and it stays 0 when no download ran.
     */
    long totalBytes = 0;
    /**
     * errorMsg carries the failure reason from download to onCancelled; appFolder is read from the
     * folder name resource at each download.
     */
    String errorMsg = "", appFolder;
    /**
     * Local target of the latest download; it stays null when download returned early to start
     * sign-in, and onPostExecute reports that as a failed download.
     */
    File file = null;
    /**
     * Created with a count of 1, so a single countDown releases doInBackground.
     */
    CountDownLatch cdl;
    public int position = 0;

    public GoogleDrivePdfDownloader(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath) {
        super();
        cdl = new CountDownLatch(1);
        this.pb = pb;
        this.context = context;
        this.img = img;
        this.parent = parent;
        this.cloudManager = parent.getCloudManager();
        this.dbPath = dbPath;
        // A null or empty path falls back to the listener's database path.
        if((this.dbPath == null || this.dbPath.equals("")) )
            this.dbPath = parent.getListener().getDBPath();
        // Registering here lets the manager reach this task and its progress bar before execution
        // starts; download registers them again just before fetching.
        cloudManager.currentPB = pb;
        cloudManager.currentTask = this;
        PAPERS_VERSION = parent.getListener().getPapersVersion().value;
    }
    public void setPosition(int pos){
        position = pos;
    }

    @Override
    protected void onPreExecute() {

        ((MainActivity)parent.getActivity()).checkPermission(cdl);
        // Each increase is matched by the decrease in onPostExecute or in onCancelled.
        parent.getListener().increaseDownloadingCount();
        parent.print("IL repassera par là");
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // Blocks until cdl is counted down; an interruption is only printed, and downloading
            // then goes ahead.
            cdl.await();
        } catch (Exception e ) {
            e.printStackTrace();
        }
        boolean result = false;
        // Paths run in order and the loop stops after the first one that cancels the task. Because
        // download returns true in every branch, the result is true for any non-empty params and
        // false only when none are given.
        for (String path : params) {
            result = download(path);
            if (isCancelled())break;
        }
        return result;
    }

    public Boolean download(String path)  {
        // Without a signed-in account this only starts sign-in and returns, leaving file unset, so
        // onPostExecute reports a failed download.
        if(cloudManager.signInStatus != CloudManager.SignInStatus.SIGNED_IN){
            cloudManager.signIn();
            return true;
        }
        Log.v("yoyo google", path);
        // For path "Papers/2020/a.pdf", filename is "a.pdf" and the subfolder below is
        // "<master>/<appFolder>/Papers/2020/". A path without a slash uses the whole path as
        // filename and the app folder itself as subfolder.
        String filename = path.substring(path.lastIndexOf("/")+1);
        FileOutputStream outputStream = null;
        appFolder = context.getString(R.string.folder_name);
        String masterPath = parent.getAppFilesDir();
        File folder;
        try {
            folder = new File(masterPath+"/"+appFolder);
            if(!folder.exists())folder.mkdirs();
            folder = new File(masterPath+"/"+appFolder+"/Temp");
            if(!folder.exists())folder.mkdirs();
            Log.v("yoyo google", filename);
            File subFolder = new File(masterPath + "/" + appFolder + "/" + path.substring(0, path.lastIndexOf(filename)));
            file = new File(masterPath + "/" + appFolder + "/" + path);
            if (!subFolder.exists()) {
                subFolder.mkdirs();
            }
            Log.v("yoyo google", "query is title='" + filename + "'");

            // Opening the stream creates or truncates the target file before any data arrives.
            outputStream = new FileOutputStream(file);


            cloudManager.currentPB = pb;
            cloudManager.currentTask = this;
            // Only the last path segment, passed through Util.uriDecode, is sent to the manager,
            // so the remote file is looked up by name and not by folder.
            totalBytes = cloudManager.downloadFile(Util.uriDecode(filename), outputStream);

        } catch(Exception e){
            Log.v("yoyo google", "problem: "+e.toString() );
            errorMsg = e.toString();
            // Cancelling skips the viewer step. If the stream was already open, the check in
            // finally sees isCancelled and replaces errorMsg with the size report.
            cancel(true);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                    Log.v("yoyo google", "file closed");
                    // The file is opened only when it exists, its length equals the reported byte
                    // count and the task has not been cancelled.
                    if(file.exists() && file.length() == totalBytes && !isCancelled()){
                        File f = new File(masterPath + "/" +  appFolder + "/" + path);
                        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                        String extension = MimeTypeMap.getFileExtensionFromUrl(Util.uriEncode(f.getName()));

                        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                        if (mimeType == null)
                            mimeType = "*/*";
                        if (f.exists()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            try {
                                intent.setDataAndType(Util.UriForFile(context, f), mimeType);
                                // NO_HISTORY keeps the viewer out of the back stack, and the read
                                // grant lets it open the content URI built by Util.UriForFile.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // This marker selects the no-reader alert in onCancelled.
                                errorMsg = "nopdf";
                                cancel(true);
                            }
                        } else {
                            errorMsg = context.getString(R.string.alert_no_file_found);
                            cancel(true);
                        }
                    } else {
                        // Joins the existence flag, file length and expected byte count, e.g.
                        // "error unknown true 1024 2048".
                        errorMsg = "error unknown "+ (file.exists() ? "true":"false" )+ " "+file.length() +" "+totalBytes;
                        cancel(true);
                    }
                } catch (IOException e) {

                    errorMsg = e.toString();
                    Log.v("yoyo google", "other problem" +e.toString());
                    cancel(true);
                }
            }
        }
        return true;
    }

    /**
     * Called by onPostExecute when the byte counts match; it does nothing here.
     */
    protected void onSuccess() {
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        Log.v("GDrivePDF", "onCancelled");
        // Removes the partial or mismatched file so that no incomplete copy stays in the library
        // folder.
        if(file != null && file.exists())file.delete();
        parent.getListener().decreaseDownloadingCount();
        Util.dismissWaitPopup(parent, context);
        try {
            // Only exactly "nopdf" or "error unknown" get fixed texts; any other errorMsg,
            // including the size report, is appended to the cancel alert.
            switch (errorMsg) {
                case "error unknown": parent.alert(context.getString(R.string.alert_oncancel) + " " + context.getString(R.string.alert_error));break;
                case "nopdf": parent.alert(context.getString(R.string.error_nopdfreader)); break;
                default: parent.alert(context.getString(R.string.alert_oncancel)+" "+errorMsg);
            }
            pb.setProgress(0);
            pb.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.download_white);
        }  catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error) + e.toString());
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        Log.v("GDrivePDF", "onPostExecute");
        try {
            pb.setVisibility(View.INVISIBLE);
            pb.setProgress(0);
        }  catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error) + e.toString());
        }
        parent.getListener().decreaseDownloadingCount();
        // Success needs a file whose length equals totalBytes; a null file, as after the sign-in
        // branch, takes the failure alert.
        if(file != null && file.length() == totalBytes){
            onSuccess();
        } else {
            try {
                parent.alert(context.getString(R.string.alert_downloadfailed) + " " + context.getString(R.string.alert_verifyconnection));
                img.setImageResource(R.drawable.download_white);
            }  catch (NullPointerException e) {
                parent.alert(context.getString(R.string.alert_error) + e.toString());
            }
        }
        Util.dismissWaitPopup(parent, context);
    }
}
