package net.minolin.aziz;

import android.content.SharedPreferences;
import android.widget.ProgressBar;

import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.dialogs.WaitDialog;
import net.minolin.util.Util;

/**
 * Downloads the chosen library database from the cloud through the reference manager, then opens
 * it. The reference manager fills the public fields while it searches, and cancels the task with
 * errorMsg set when it fails. When the cloud is not signed in, the manager starts the sign-in and
 * nothing is opened.
 */
public class DatabaseRetriever extends CloudPdfDownloader {

    public String libraryPackageName = "";
    public String errorMsg = "";
    /** Time of the downloaded state, in seconds since the epoch. */
    public String referenceDateAttempts = "";
    /** Name of the Papers 3 patches folder inside the library, when there is one. */
    public String patchFolder = "";

    private final MainActivity activity;
    private WaitDialog waitDialog;

    public DatabaseRetriever(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        waitDialog = new WaitDialog(activity);
        waitDialog.show();
        CloudManager cloudManager = activity.getRefManager().cloudManager;
        cloudManager.currentTask = this;
        cloudManager.currentPB = (ProgressBar) waitDialog.findViewById(R.id.waitpb);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return activity.getRefManager().retrieveDB(this, activity.chosenCloudFile);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        activity.getRefManager().cloudManager.currentPB.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean retrieved) {
        waitDialog.dismiss();
        if (!retrieved)
            return;
        RefManager refManager = activity.getRefManager();
        String appPath = Util.getDatabasePath(activity);
        if (!refManager.finishDBretrieval(appPath, appPath + "/" + Util.getString(activity, R.string.database_localname, R.string.folder_name))) {
            activity.alert(activity.getString(R.string.alert_databaseerror));
            return;
        }
        // A cloud library is a real one: the demo mode ends, and sync reads where the library
        // and its patches are and which state it holds.
        SharedPreferences.Editor editor = activity.getSharedPreferences().edit();
        editor.putString("IntroSkipped", "false");
        editor.putString("PatchesFolder", patchFolder);
        if (!referenceDateAttempts.isEmpty())
            editor.putString("LastCheckPoint", Long.toString(Long.parseLong(referenceDateAttempts) * 1000L));
        editor.apply();
        refManager.dbConnect();
        activity.triggerSplash();
    }

    @Override
    protected void onCancelled(Boolean retrieved) {
        waitDialog.dismiss();
        activity.alert(activity.getString(R.string.alert_oncancel) + " " + errorMsg);
        // No library was retrieved: the first-start screen stays usable, now and at the next start.
        activity.firstTimer = true;
        activity.getSharedPreferences().edit().putBoolean("isFirstTime", true).apply();
    }
}
