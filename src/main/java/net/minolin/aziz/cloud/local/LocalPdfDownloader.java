/*
 * Sets up a local library. The background step copies the chosen database file into the app,
 * stores the setup choices in shared preferences and lets a new ref manager finish reading the
 * copy, after which the user is asked to pick the PDF folder. The activity is held through a
 * WeakReference. The wait popup shown before the work is hidden afterwards, and firstTimer selects
 * the first-run or the regular popup.
 */
package net.minolin.aziz.cloud.local;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import java.io.File;
import java.lang.ref.WeakReference;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.util.Util;
import net.minolin.util.net.filetransfer.FileChooserActivity;

public class LocalPdfDownloader extends CloudPdfDownloader {
    /**
     * Weak, so the task does not keep the activity alive; every use goes through get().
     */
    private WeakReference<MainActivity> activity;

    public LocalPdfDownloader(MainActivity activity) {
        super();
        this.activity = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        // First-run setup uses the plain wait popup; otherwise the gif layout is loaded and shown
        // centered on the focused view.
        if(activity.get().firstTimer)activity.get().showWaitPopup();
        else {
            activity.get().setUpWait(R.layout.popup_waitgif);
            activity.get().showWaitPopup(activity.get().getCurrentFocus(), Gravity.CENTER);
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {

        // params[0] is the source database path, params[1] the destination folder and params[2]
        // the file name. For example, "/x/lib/db.sqlite", "/app/files" and "db.sqlite" copy to
        // "/app/files/db.sqlite" and store "/x/lib" as PatchesFolder.
        Util.copy(params[0], params[1]+"/"+params[2]);
        SharedPreferences.Editor editor = activity.get().getSharedPreferences().edit();
        // Stores the source's modification time in milliseconds, as text.
        editor.putString("LastCheckPoint", String.valueOf(new File(params[0]).lastModified()));
        editor.putString("PatchesFolder", params[0].substring(0, params[0].lastIndexOf("/")));
        Log.v("Library_fullpath", params[0]);
        editor.putString("Library_fullpath", params[0]);
        Log.v("PatchesFolder", params[0].substring(0, params[0].lastIndexOf("/")));
        activity.get().PAPERS_VERSION = RefManager.Version.PAPERS3;
        editor.putInt("PAPERS_VERSION", activity.get().PAPERS_VERSION.value);
        editor.putString("IntroSkipped", "false");
        editor.putBoolean("Show Altmetric", false);
        editor.putString("CLOUD_TYPE", "Local");
        editor.putBoolean("isFirstTime", false);
        editor.putString("REF_MANAGER_TYPE", activity.get().REF_MANAGER_TYPE.value);
        // apply updates the in-memory preferences at once and writes them to disk later, so later
        // reads through this SharedPreferences object already see the new values.
        editor.apply();
        RefManager refManager = activity.get().newRefManager(true);
        // Runs on the background thread and receives both the destination folder and the copied
        // file's full path.
        refManager.finishDBretrieval(params[1], params[1]+"/"+params[2]);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The activity may be gone by now, e.g. after a rotation.
        if (activity.get() == null) return;
        if(activity.get().firstTimer)activity.get().hideWaitPopup();
        else activity.get().dismissWaitPopup();
        // Ask the user to choose the PDF library folder
        new android.app.AlertDialog.Builder(activity.get())
                .setTitle(R.string.pdf_folder_chooser_dialog_title)
                .setMessage(R.string.pdf_folder_chooser_dialog_message)
                .setNeutralButton(R.string.pdf_folder_chooser_dialog_manual, (dialog, whichButton) -> {
                    Intent intent = new Intent(activity.get().getApplicationContext(), FileChooserActivity.class);
                    Bundle extras = new Bundle();
                    // With "/storage/emulated/0" the chooser root becomes "/storage".
                    extras.putString("ROOT_DIRECTORY", android.os.Environment.getExternalStorageDirectory().getAbsolutePath().replace("/emulated/0", ""));
                    extras.putInt("requestCode", FileChooserActivity.FOLDER_CHOOSER);
                    intent.putExtras(extras);
                    // The same FOLDER_CHOOSER code goes in the extras and in the request, so the
                    // result comes back to the activity under that code.
                    activity.get().startActivityForResult(intent, FileChooserActivity.FOLDER_CHOOSER);
                    dialog.dismiss();
                })
                .show();
    }
}
