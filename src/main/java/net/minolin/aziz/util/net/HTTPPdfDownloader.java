/*
 * Downloads one PDF, named by a path relative to the library host, into the app's files folder and
 * opens it in a PDF viewer. onPreExecute takes a wake lock, shows the progress bar, starts the
 * permission check with a one-count latch and raises the listener's downloading count;
 * doInBackground waits on that latch, streams the file while publishing percentages, checks its
 * size and fires a view intent. AsyncTask then ends in onPostExecute or, after cancel,
 * onCancelled; both release the lock, lower the count and dismiss the wait popup.
 */
package net.minolin.aziz.util.net;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.util.Util;

/**
 * Code for downloading PDF via the internet. Used by default for new PDF.
 */
public class HTTPPdfDownloader extends AsyncTask<String, Integer, File> {
    long totalBytes = 0;
    String errorMsg = "";
    /**
     * Handed to MainActivity.checkPermission in onPreExecute; doInBackground blocks on it, and an
     * interrupted wait is only printed before the download goes ahead.
     */
    CountDownLatch cdl = new CountDownLatch(1);
    ProgressBar pb;
    ImageView img;
    int groupPosition, childPosition;
    ExtendedFragment parent;
    private Context context;
    private PowerManager.WakeLock mWakeLock;


    public HTTPPdfDownloader(Context context, ExtendedFragment parent, ProgressBar pb, ImageView img) {
        this.context = context;
        this.pb = pb;
        this.img = img;
        this.parent = parent;
    }

    @Override
    protected File doInBackground(String... sUrl) {
        //wait until the permission check has finished
        try {
            cdl.await();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        File outputFile = null;
        String filename;

        String actfname = sUrl[0];

        // The name is everything after the last slash: "papers/a b.pdf" gives "a b.pdf", and a
        // path with no slash gives the whole string.
        filename = actfname.substring(actfname.lastIndexOf("/") + 1);
        final String app_folder = context.getString(R.string.folder_name);

        try {
            int fileLength = 0;

            String cloudfilehost = Util.getString(context, R.string.paht_to_virtual_library, R.string.lcname);

            // Only spaces are escaped before the path is appended to the host string, so "papers/a
            // b.pdf" is requested as "papers/a%20b.pdf".
            URL url = new URL(cloudfilehost + actfname.replace(" ", "%20"));

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMsg = "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
                connection.disconnect();
                cancel(true);
                return null;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            fileLength = connection.getContentLength();
            // Kept in the field because the size checks after the copy compare against it; -1
            // means the server gave no length.
            totalBytes = fileLength;
            // download the file

            File sddir = new File(parent.getAppFilesDir() + "/" + app_folder);
            if (!sddir.exists()) {
                sddir.mkdirs();
            }

            File tmpdir = new File(parent.getAppFilesDir() + "/" + app_folder + "/Temp");
            if (!tmpdir.exists()) {
                tmpdir.mkdirs();
            }

            Log.v("yoyo", filename);
            //only original filesnames possible...
            File frdir = new File(parent.getAppFilesDir() + "/" + app_folder + "/" + actfname.substring(0, actfname.lastIndexOf(filename)));
            File target = new File(parent.getAppFilesDir() + "/" + app_folder + "/" + actfname);
            // Both paths are compared canonically, so a name like "../x.pdf" that resolves outside
            // the app folder throws IOException, which the catch turns into errorMsg and a
            // cancellation before anything is written.
            if (!isInside(sddir, frdir) || !isInside(sddir, target)) {
                throw new IOException(context.getString(R.string.alert_no_file_found) + " " + actfname);
            }
            outputFile = target;


            if (!frdir.exists()) {
                frdir.mkdirs();
            }

            input = connection.getInputStream();
            output = new FileOutputStream(outputFile);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Copies 4096-byte chunks; with a known length the percentage is total*100/fileLength
            // in long arithmetic, so 2048 of 8192 bytes publishes 25.
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    errorMsg = "Cancelled by back button?";
                    input.close();
                    connection.disconnect();
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            errorMsg = e.toString();
            if (connection != null)
                connection.disconnect();
            cancel(true);
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException e) {
                errorMsg = e.toString();
                if (connection != null)
                    connection.disconnect();
                cancel(true);
            }
            if (connection != null)
                connection.disconnect();

            // open the downloaded file once it is complete
            if (outputFile != null && outputFile.exists() && (outputFile.length() == totalBytes || totalBytes < 0)) {
                try {
                    File pdf = new File(parent.getAppFilesDir() + "/" + app_folder + "/" + actfname);
                    if (!pdf.exists()) {
                        errorMsg = context.getString(R.string.alert_no_file_found);
                        cancel(true);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Util.UriForFile(context, pdf), "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent);
                    }

                } catch (ActivityNotFoundException e) {
                    // No app handles application/pdf; "nopdf" makes onCancelled show the
                    // missing-reader message.
                    errorMsg = "nopdf";
                    cancel(true);
                }
            }
        }

        // Null only when failing before the target was chosen, and those paths have called cancel,
        // so the null goes to onCancelled rather than onPostExecute.
        return outputFile;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        mWakeLock.acquire();
        // The count raised here is lowered in onPostExecute or onCancelled, whichever AsyncTask
        // calls.
        pb.setVisibility(View.VISIBLE);
        ((MainActivity) parent.getActivity()).checkPermission(cdl);
        parent.getListener().increaseDownloadingCount();
        parent.print("IL repassera par là");
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        pb.setProgress(progress[0]);
    }

    /**
     * Called only after a size-matching or unknown-length download and does nothing here; a
     * subclass overrides it to act on success.
     */
    protected void onSuccess() {

    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator rejects siblings sharing a prefix: with base /files/lib,
        // /files/lib2/x.pdf fails while /files/lib/x.pdf and the base itself pass.
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    @Override
    protected void onCancelled(File result) {
        super.onCancelled(result);
        mWakeLock.release();
        // Removes the partial or rejected file; after a "nopdf" cancel this deletes a complete
        // download too.
        if (result != null && result.exists()) {
            result.delete();
        }
        parent.getListener().decreaseDownloadingCount();
        Util.dismissWaitPopup(parent, context);
        try {
            if (errorMsg.equals("nopdf")) {
                parent.alert(context.getString(R.string.error_nopdfreader));
            } else {
                parent.alert(context.getString(R.string.alert_oncancel) + " " + errorMsg);
            }
            pb.setProgress(0);
            pb.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.download_white);
        } catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error) + e.toString());
        }

    }

    @Override
    protected void onPostExecute(File result) {
        mWakeLock.release();
        try {
            pb.setVisibility(View.INVISIBLE);
        } catch (NullPointerException e) {
            parent.alert(context.getString(R.string.alert_error) + e.toString());
        }

        parent.getListener().decreaseDownloadingCount();
        // && binds before ||, so this is (exists and length equals totalBytes) or totalBytes <= 0:
        // a length of -1 counts as success without checking the file, while 4000 of 8192 bytes is
        // deleted and reported.
        if (result.exists() && result.length() == totalBytes || totalBytes <= 0) {
            onSuccess();
        } else {
            if (result.exists()) {
                result.delete();
            }
            try {
                parent.alert(context.getString(R.string.alert_downloadfailed) + result);
                pb.setVisibility(View.INVISIBLE);
                img.setImageResource(R.drawable.download_white);
            } catch (NullPointerException e) {
                parent.alert(context.getString(R.string.alert_error) + e.toString());
            }
        }

        Util.dismissWaitPopup(parent, context);

    }

}
