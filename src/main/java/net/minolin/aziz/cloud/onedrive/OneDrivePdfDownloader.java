/*
 * Downloads one or more files from OneDrive into the app's files folder and opens each finished
 * file in an external viewer. It runs as an async task. onPreExecute hands a latch to the
 * activity's permission check, and doInBackground waits on that latch before calling download for
 * each path. download builds a local target and maps the path to a OneDrive item id. It streams
 * the item into the target and compares the local length with the item's size. Any failure sets
 * errorMsg and cancels, so onCancelled deletes the partial file and alerts; otherwise
 * onPostExecute checks the size again and calls onSuccess.
 */
package net.minolin.aziz.cloud.onedrive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

public class OneDrivePdfDownloader extends CloudPdfDownloader {

    Context context;
    ExtendedFragment parent;
    CloudManager cloudManager;
    String dbPath;
    ProgressBar pb;
    ImageView img;
    /**
     * Stays 0 until the item size is fetched after the download, so both success checks compare
     * the file length against it.
     */
    long totalBytes = 0;
    /**
     * Read by onCancelled to choose which alert to show.
     */
    String errorMsg = "";
    /**
     * Set before the output stream is opened, so onCancelled can delete a partial file.
     */
    File file = null;
    /**
     * With a count of one, a single countdown lets doInBackground proceed; it is passed to the
     * permission check in onPreExecute.
     */
    CountDownLatch cdl = new CountDownLatch(1);
    int PAPERS_VERSION;

    String appFolder;

    public OneDrivePdfDownloader(ExtendedFragment parent, Context c, ProgressBar pb, ImageView img, String dbPath) {
        this.pb = pb;
        context = c;
        this.img = img;
        this.parent = parent;
        this.cloudManager = parent.getCloudManager();

        this.dbPath = dbPath;
        // A null or empty path falls back to the listener's database path.
        if(dbPath==null || dbPath.equals("")) this.dbPath = parent.getListener().getDBPath();

        // Registers this task and its bar in the shared CloudManager; download repeats this for
        // each file.
        cloudManager.currentPB = pb;
        cloudManager.currentTask = this;
        this.PAPERS_VERSION = parent.getListener().getPapersVersion().value;
    }

    @Override
    protected void onPreExecute() {

        ((MainActivity) parent.getActivity()).checkPermission(cdl);

        // Each run increases the count once, and it is decreased in either onCancelled or
        // onPostExecute, whichever callback the task ends with.
        parent.getListener().increaseDownloadingCount();

        parent.print("IL repassera par l\u00e0");

    }

    @Override
    protected Boolean doInBackground(String... strings) {
        try{
            // An interrupted wait is only logged, and the downloads then start anyway.
            cdl.await();
        }catch (Exception e){e.printStackTrace();}
        boolean done = false;
        for(String filepath:strings) {

            // done holds only the last path's result, and the loop stops at the first
            // cancellation, so the remaining paths are skipped.
            done = download(filepath);
            if(isCancelled()) break;
        }
        return done;
    }

    public Boolean download(String pdfUri){

        // When not signed in, this only starts a sign-in and returns false; no file is created.
        if(cloudManager.signInStatus == CloudManager.SignInStatus.SIGNED_IN){
            Log.v("yoyo onedrive", "One Drive signed In");

            Log.v("yoyo onedrive", dbPath +"/" +pdfUri);

            // The last path segment, e.g. "papers/a.pdf" gives "a.pdf".
            String names = pdfUri.substring(pdfUri.lastIndexOf("/")+1);

            FileOutputStream outputStream = null;

            appFolder = context.getString(R.string.folder_name);
            String app_files_dir = this.parent.getAppFilesDir();

            try {

                File folder = new File(app_files_dir+"/"+appFolder);

                if(!folder.exists()) folder.mkdirs();

                File tempFolder = new File(app_files_dir+"/"+appFolder+"/Temp");

                if(!tempFolder.exists()) tempFolder.mkdirs();

                Log.v("yoyo onedrive", names);

                // The text before the first occurrence of the name, e.g. "papers/" for
                // "papers/a.pdf".
                File targetFolder = new File(app_files_dir+"/"+appFolder+"/"+(pdfUri.substring(0, pdfUri.indexOf(names))));

                File target = new File(app_files_dir+"/"+appFolder+"/"+pdfUri);

                // Canonical paths resolve "..", so a path such as "../x.pdf" that leaves the app
                // folder raises an IOException, which the catch turns into a cancellation.
                if(!isInside(folder, target) || !isInside(folder, new File(targetFolder, names)))
                    throw new IOException("Invalid file path: " + pdfUri);

                file = target;

                if(!targetFolder.exists()) targetFolder.mkdirs();

                Log.v("yoyo onedrive", "query is title='"+names+"'");

                // Opening the stream creates or truncates the target file before anything is
                // downloaded.
                outputStream = new FileOutputStream(file);

                String newFilePath = pdfUri;

                // For version 2 the remote path is one level up from the database, hence the "../"
                // prefix.
                if (PAPERS_VERSION == 2)
                    newFilePath = "../" + pdfUri;

                cloudManager.currentPB = pb;
                cloudManager.currentTask = this;

                // Make the path relative to the OneDrive folder of the database

                Log.v("OneDrivePDF", "newFilePath: " + newFilePath);
                Log.v("OneDrivePDF", "dbPath replaced: " + dbPath.replace("/drive/root:/", ""));

                // In Manual mode, a path inside the configured PDF folder is resolved against that
                // folder's name instead. dbPath is overwritten here and stays changed for later
                // paths in the same task.
                if (cloudManager.activity.settings.getString("CLOUD_PDF_CONFIG_TYPE", "Auto").equals("Manual") && newFilePath.contains(cloudManager.activity.getCloudPDFFolder())) {
                    dbPath = ((OneDriveManager) cloudManager).getNameFromId(cloudManager.activity.getCloudPDFFolder());
                    Log.v("OneDrivePDF", "nameFromID: " + dbPath);
                    newFilePath = newFilePath.replace(cloudManager.activity.getCloudPDFFolder() + "/", "");
                } else if (newFilePath.contains(dbPath + "/")) {
                    newFilePath = newFilePath.replace(dbPath + "/", "");
                }

                Log.v("OneDrivePDF", "new new File Path: " + newFilePath);

                // For example, dbPath "/drive/root:/Lib" and newFilePath "papers/a.pdf" give
                // "Lib/papers/a.pdf", URI-encoded before the id lookup. A name stored URL-encoded
                // (Mendeley's localUrl) is decoded first, so it is encoded once. A library at the
                // top of the drive has dbPath "/drive/root:".
                String realId = ((OneDriveManager) cloudManager).getIdFromPath(Util.uriEncode(dbPath.replaceFirst("^/drive/root:/?", "") + "/" + Util.uriDecode(newFilePath)));

                cloudManager.downloadFile(realId, outputStream);

                // The size comes from a separate request after the download and is the value the
                // local length must equal.
                totalBytes = ((OneDriveManager) cloudManager).entryToCloudFile(((OneDriveManager) cloudManager).getOneDriveClient().getDrive().getItems(realId).buildRequest().get()).fileSize;

                cloudManager.print("cloud file size "+totalBytes);
            } catch (Exception ex){
                Log.v("yoyo onedrive", "problem: "+ ex.toString());
                ex.printStackTrace();
                errorMsg = ex.toString();
                // cancel(true) makes the task end in onCancelled instead of onPostExecute.
                cancel(true);

            }finally{
                if(outputStream!=null){
                    try {
                        outputStream.close();
                        Log.v("yoyo onedrive", "file closed");
                        if(file.exists())
                            cloudManager.print("file size "+file.length());
                        // The viewer is launched only for a complete file in a run that has not
                        // been cancelled.
                        if(file.exists() && file.length() == totalBytes && !isCancelled()){
                            File file2 = new File(app_files_dir + "/" + appFolder + "/" + pdfUri);
                            MimeTypeMap mime = MimeTypeMap.getSingleton();

                            // The name is encoded first so names with spaces still yield an
                            // extension, e.g. "my paper.pdf" gives "pdf".
                            String ext = MimeTypeMap.getFileExtensionFromUrl(Util.uriEncode(file2.getName()));

                            String type = mime.getMimeTypeFromExtension(ext);
                            if(type==null) type = "*/*";
                            if(file2.exists()) {
                                try {
                                    Intent intent;

                                    intent = new Intent(Intent.ACTION_VIEW);
                                    Uri contentUri = Util.UriForFile(context, file2);

                                    intent.setDataAndType(contentUri, type);
                                    // The read grant lets the viewer open the content URI;
                                    // NO_HISTORY keeps the viewer off the back stack.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    context.startActivity(intent);
                                } catch (ActivityNotFoundException anf) {
                                    errorMsg = "nopdf";
                                    cancel(true);
                                }
                            }else {
                                errorMsg = context.getString(R.string.alert_no_file_found);
                                cancel(true);
                            }
                        }else if (!isCancelled()) {
                            // The message records existence, local length and expected size, e.g.
                            // "error unknown true 1000 2048".
                            errorMsg = "error unknown "+(file.exists()?"true":"false")+" "+ file.length() +" "+totalBytes;
                            cancel(true);

                        }
                    } catch (IOException ee) {
                        errorMsg = ee.toString();
                        Log.v("yoyo onedrive", "other problem"+ee.toString());
                        cancel(true);
                    }
                }
            }
            // Returns true even after a cancellation; the cancelled state, not this value, decides
            // which callback runs.
            return true;
        }else{
            Log.v("yoyo onedrive", "not signed in, signing in again");
            cloudManager.signIn();

        }

        return false;
    }

    @Override
    protected void onCancelled(Boolean success) {
        // Removes a partial or failed file so no incomplete copy is left behind.
        if(file != null && file.exists()) file.delete();

        parent.getListener().decreaseDownloadingCount();

        Util.dismissWaitPopup(parent, context);

        try {
            // "nopdf" maps to the no-reader message; any other message is shown after the
            // cancellation text.
            switch (errorMsg) {
                case "error unknown":
                    parent.alert(context.getString(R.string.alert_oncancel) + " " + context.getString(R.string.alert_error));
                    break;
                case "nopdf":
                    parent.alert(context.getString(R.string.error_nopdfreader));
                    break;
                default:
                    parent.alert(context.getString(R.string.alert_oncancel)+" "+errorMsg);
                    break;
            }
            pb.setProgress(0);
            pb.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.download_white);
        }catch(NullPointerException e){
            parent.alert(context.getString(R.string.alert_error) +e.toString() );
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            pb.setVisibility(View.INVISIBLE);
            pb.setProgress(0);
        }catch(NullPointerException e){
            parent.alert(context.getString(R.string.alert_error) +e.toString());
        }
        parent.getListener().decreaseDownloadingCount();
        // A null file, as after a sign-in attempt, or a size mismatch gives the download-failed
        // alert.
        if(file != null && file.length()==totalBytes){
            onSuccess();
        }else{
            try {
                parent.alert(context.getString(R.string.alert_downloadfailed) + " " + context.getString(R.string.alert_verifyconnection));
                img.setImageResource(R.drawable.download_white);
            }catch(NullPointerException e){
                parent.alert(context.getString(R.string.alert_error) +e.toString());
            }
        }
        Util.dismissWaitPopup(parent, context);
    }

    /**
     * Empty hook that runs after a complete download; subclasses override it.
     */
    protected void onSuccess() {

    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator keeps a sibling such
     * as "/files/App2/x" from matching the base "/files/App".
     */
    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
        return f.getCanonicalPath().startsWith(basePath);
    }

}
