/*
 * Synchronizes the local copy of the reference library database with a copy kept in cloud storage.
 * The constructor reads the saved change cursor and builds the patch folder path from the
 * activity's shared preferences. checkChanges runs CheckChangesTask, which fetches the newest
 * revision of the cloud database file and hands its modification date to the sync fragment.
 * startSync runs StartSyncCloudDownloader, which backs up the local database file, overwrites it
 * with the cloud copy and copies the backup back if the task is cancelled. openDB drops every
 * trigger of the open SQLite database on a background task and returns all table names.
 */
package net.minolin.aziz.refmanagers.zotero;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.refmanagers.RefSync;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.util.Util;

public class ZoteroSync extends RefSync {
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    public Map<Date,CloudFile> entries;

    /**
     * Built from two preference values joined by a slash; either part falls back to an empty
     * string when its key has never been saved.
     */
    private String patchFolder="";

    ZoteroSync(RefManager parent){
        super(parent);
        settings = refManager.activity.getSharedPreferences();
        editor = settings.edit();

        // Initializes the cursor
        cursor = settings.getString("CLOUD_LASTCHANGED_CURSOR",null);
        patchFolder=settings.getString("Library_fullpath","")+"/"+settings.getString("PatchesFolder","");
    }

    /**
     * Takes the trigger-name cursor, hands it to TriggerDropper, then reuses the variable for a
     * synchronous table-name query. The first cursor must not be closed here, because
     * TriggerDropper still iterates it on its background thread and closes it when it finishes.
     */
    ArrayList<String> openDB(){
        ArrayList<String> tableList = new ArrayList<>();
        Cursor c = refManager.sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='trigger'", null);
        new TriggerDropper(c, refManager.sqldb).execute();
        c = refManager.sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            tableList.add(c.getString(0));
        }
        c.close();
        return tableList;
    }

    /**
     * Puts the sync button into a disabled "syncing" state and shows the progress bar before the
     * download starts; the task later sets the button's final text. An exception while creating or
     * starting the task is shown to the user as an alert.
     */
    void startSync(View v){
        Button b = (Button)v.findViewById(R.id.start_sync);
        b.setText(refManager.getString(R.string.sync_syncing));
        b.setTextColor(Color.BLACK);
        b.setEnabled(false);
        ProgressBar pb = (ProgressBar)v.findViewById(R.id.sync_progress);
        pb.setVisibility(View.VISIBLE);
        try {
            StartSyncCloudDownloader sscd = new StartSyncCloudDownloader(v,b,refManager);
            sscd.execute();
        }catch(Exception e){
            refManager.alert(refManager.getString(R.string.alert_error)+" "+e.toString());
            Log.v("yoyo.sync.onclick", "exc:" +e.toString());
        }
    }

    /**
     * Checks whether there are changes in the library by fetching the latest revision of the database file.
     */
    void checkChanges(View v){
        Button b = (Button)v.findViewById(R.id.check_Version);
        Log.v("y","CheckChangesZotero");
        ProgressBar pb = (ProgressBar)v.findViewById(R.id.sync_progress);
        // CheckChangesTask publishes no progress, so the bar is kept hidden during the check.
        pb.setVisibility(View.INVISIBLE);
        try {
            CheckChangesTask cct = new CheckChangesTask(v, b, pb, refManager, syncFragment);
            cct.execute();
        }catch(Exception e){
            Log.v("yoyo.sync.onclick","exc:" +e.toString());
            refManager.alert(refManager.getString(R.string.alert_error)+" "+e.toString());
        }
    }

    /**
     * Downloads the cloud database file over the local one. Views are held through weak
     * references, so the callbacks assume the screen is still alive when they run. Any error is
     * stored in errorMsg and followed by cancel(true), which makes onCancelled run instead of
     * onPostExecute and restore the backup.
     */
    public static class StartSyncCloudDownloader extends CloudPdfDownloader {
        WeakReference<ProgressBar> pb;
        String errorMsg = "";
        WeakReference<View> view;
        RefManager refManager;
        WeakReference<Button> b;
        FileOutputStream output;
        StartSyncCloudDownloader(View v, Button b, RefManager refManager){
            this.view = new WeakReference<>(v);
            this.refManager = refManager;
            this.b = new WeakReference<>(b);
        }

        @Override
        protected void onPreExecute(){
            // view.get() is dereferenced directly, so the view passed to the constructor must
            // still be reachable when the task starts. The bar and this task are then recorded as
            // the cloud manager's current progress bar and task.
            pb = new WeakReference<>((ProgressBar)view.get().findViewById(R.id.sync_progress));
            pb.get().setProgress(0);
            refManager.cloudManager.currentPB = pb.get();
            refManager.cloudManager.currentTask = this;
        }

        @Override
        protected Boolean doInBackground(String... v) {
            try{
                // The local file is the database directory plus "/" plus the local database name
                // resource; onCancelled rebuilds the same path to restore the backup.
                File f = new File(Util.getDatabasePath(refManager.activity) + "/" + Util.getString(refManager.activity, R.string.database_localname, R.string.folder_name));
                // backup old file before it gets truncated
                if (f.exists()) {
                    Util.copy(f.getAbsolutePath(), f.getAbsolutePath() + ".bak");
                }
                output = new FileOutputStream(f);
                //overwrite local file
                String path = refManager.activity.getDBFilePath();
                Log.v("ZoteroSync.startSync()", "path:"+path);
                // downloadFile writes the cloud copy into the stream opened above. The finally
                // block closes that stream whether the download succeeded or threw.
                refManager.cloudManager.downloadFile(path, output);
            }catch(IOException ioe){
                this.errorMsg=ioe.toString();
                ioe.printStackTrace();
                Log.v("yoyo.async.io", "ioe:"+ioe.toString());
                // Cancelling here rather than returning false matters: onPostExecute ignores its
                // result, and only onCancelled copies the ".bak" file back.
                cancel(true);
            }catch(NullPointerException e){
                this.errorMsg=e.toString();
                e.printStackTrace();
                Log.v("yoyo.async.null", "exc: "+e.toString());
                cancel(true);
            }catch(Exception dbe){
                Log.v("yoyo.async.db", "exc: "+dbe.toString());
                this.errorMsg=dbe.toString();
                cancel(true);
            }finally{
                if(output!=null){
                    try {
                        output.close();
                        Log.v("yoyo", "file closed");
                    }catch(IOException ee){
                        this.errorMsg=ee.toString();
                        Log.v("yoyo", "other problem" + ee.toString());
                        cancel(true);
                    }
                }
            }
            // The returned value is never read; whether cancel(true) was called decides which
            // callback runs.
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            pb.get().setProgress(progress[0]);
        }


        @Override
        protected void onCancelled(Boolean aBoolean) {
            super.onCancelled(aBoolean);
            refManager.activity.dismissWaitPopup();
            b.get().setText(refManager.getString(R.string.sync_failed));
            b.get().setEnabled(false);

            pb.get().setVisibility(View.INVISIBLE);
            pb.get().setProgress(0);
            // restore old file
            try {
                File f = new File(Util.getDatabasePath(refManager.activity) + "/" + Util.getString(refManager.activity, R.string.database_localname, R.string.folder_name));
                Util.copy(f.getAbsolutePath()+".bak",f.getAbsolutePath());
            }catch (Exception e){
                refManager.alert(refManager.getString(R.string.error_failed_restoring_backup));
            }
            return;
        }

        @Override
        protected void onPostExecute(Boolean result){
            // An error message equal to "unknown" gets the generic error alert; any other
            // non-empty message is appended to the cancel alert.
            if(!errorMsg.equals("")){
                if (errorMsg.equals("unknown")){
                    refManager.alert(refManager.getString(R.string.alert_error));
                }else {
                    refManager.alert(refManager.getString(R.string.alert_oncancel)+" "+ errorMsg);
                }
            }
            b.get().setText(refManager.getString(R.string.sync_success));
            b.get().setEnabled(false);
            pb.get().setVisibility(View.INVISIBLE);
            pb.get().setProgress(0);
            refManager.activity.onSyncFinished();
            refManager.activity.dismissWaitPopup();
            Log.v("yoyo", "pdfDownloadSuccess!!");

        }
    }

    /**
     * Asks the cloud manager for the revision list of the database file and passes the newest
     * entry's modified time to the sync fragment as a Date. Any exception, and also a null or
     * empty list, cancels the task, which marks the check button as failed and alerts with
     * errorMsg.
     */
    public static class CheckChangesTask extends AsyncTask<Void,Void,List<CloudFile>> {
        WeakReference<View> v;
        WeakReference<SyncFragment> syncFragment;
        WeakReference<Button> b;
        WeakReference<ProgressBar> pb;
        RefManager refManager;
        String errorMsg = "";

        private List<CloudFile> info;
        CheckChangesTask(View v, Button b, ProgressBar pb, RefManager refManager, SyncFragment syncFragment){
            this.v = new WeakReference<>(v);
            this.refManager = refManager;
            this.syncFragment = new WeakReference<>(syncFragment);
            this.b = new WeakReference<>(b);
            this.pb = new WeakReference<>(pb);
        }

        @Override
        protected List<CloudFile> doInBackground(Void... params){
            try {
                Log.v("yoyo.async", "DBPath: " + refManager.activity.getDBPath());
                Log.v("ZoteroSync:checkChanges","filepath: "+ refManager.activity.getDBFilePath());
                info = refManager.cloudManager.revisions(refManager.activity.getDBFilePath(),1); // only the last
            }catch(NullPointerException e){
                errorMsg=e.toString();
                Log.v("yoyo.async.null", "exc: "+e.toString());
                e.printStackTrace();
                cancel(true);
            }catch(Exception dbe){
                errorMsg=dbe.toString();
                Log.v("yoyo.async.db", "exc: "+dbe.toString());
                dbe.printStackTrace();
                cancel(true);
            }
            // A null or empty result cancels the task, so onPostExecute always gets an entry.
            if (info == null || info.isEmpty()){
                cancel(true);
                }
            return info;
        }

        @Override
        protected void onPostExecute(List<CloudFile> result){
            // The modified value is used as milliseconds for the Date constructor. Example: a
            // single returned revision with modified 0 would be shown as the epoch.
            syncFragment.get().setDate(new Date(result.get(0).modified),v.get());
        }

        @Override
        protected void onCancelled(List<CloudFile> result){
            // The no-argument super.onCancelled() is called, not the overload that takes the
            // result.
            super.onCancelled();
            refManager.activity.dismissWaitPopup();

            b.get().setText(refManager.getString(R.string.sync_check_failed));
            b.get().setEnabled(false);
            pb.get().setVisibility(View.INVISIBLE);
            pb.get().setProgress(0);
            refManager.alert(refManager.getString(R.string.alert_oncancel)+" "+errorMsg);
            return;
        }

    }

    /**
     * Runs "DROP TRIGGER <name>" for each row of the given cursor off the main thread, then closes
     * the cursor in onPostExecute on the main thread. The cursor is owned by this task from
     * construction onward.
     */
    protected class TriggerDropper extends AsyncTask<Void, Void, Void> {
        Cursor c;
        SQLiteDatabase sqldb;
        TriggerDropper(Cursor c, SQLiteDatabase sqldb){
            this.c = c;
            this.sqldb = sqldb;
        }
        @Override
        protected Void doInBackground(Void... params) {
            while (c.moveToNext()) {
                sqldb.execSQL("DROP TRIGGER " + c.getString(0));
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            c.close();
        }
    }

}
