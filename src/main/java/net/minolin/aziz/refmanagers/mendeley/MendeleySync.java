/*
 * Runs sync work for the library. startSync downloads the remote database over the local copy on a
 * background task, updating the sync button and progress bar and notifying the activity when it
 * finishes. checkChanges asks the cloud manager for the latest revision of the remote file and
 * passes its modified date to syncFragment. openDB drops every trigger on a background task and
 * returns the table names. The constructor restores the saved sync cursor and builds the patch
 * folder path from shared preferences.
 */
package net.minolin.aziz.refmanagers.mendeley;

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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.refmanagers.RefSync;
import net.minolin.util.Util;

public class MendeleySync extends RefSync {
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    public Map<Date, CloudFile> entries;
    String patchFolder = "";

    public MendeleySync(RefManager parent){
        super(parent);
        settings = refManager.activity.getSharedPreferences();
        editor = settings.edit();
        // Restores the sync cursor inherited from RefSync; it is null if none was ever saved.
        cursor = settings.getString("CLOUD_LASTCHANGED_CURSOR", null);
        // The path joins the library path and the patches folder with "/", so "lib" and "p" give
        // "lib/p".
        patchFolder = settings.getString("Library_fullpath", "")
                +"/"+settings.getString("PatchesFolder", "");
    }

    public ArrayList<String> openDB(){
        ArrayList<String> tableList = new ArrayList<String>();
        // The trigger names are read here, but TriggerDropper drops them later on its own thread
        // and closes this cursor. The variable is then reused for the table query, so the returned
        // list may come back before the triggers are gone.
        Cursor tableCursor = refManager.sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='trigger'",null);
        (new TriggerDropper(tableCursor, refManager.sqldb)).execute();

        tableCursor = refManager.sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);
        while (tableCursor.moveToNext()) {
            tableList.add(tableCursor.getString(0));
        }
        tableCursor.close();
        return tableList;
    }

    public void startSync(View v) {
        // The button stays disabled for the whole sync, and onPostExecute leaves it disabled as
        // well.
        final Button b = (Button)v.findViewById(R.id.start_sync);
        b.setText(refManager.getString(R.string.sync_syncing));
        b.setTextColor(Color.BLACK);
        b.setEnabled(false);

        ProgressBar pb = (ProgressBar)v.findViewById(R.id.sync_progress);
        pb.setVisibility(View.VISIBLE);
        final View parentView = v;
        try {
            new CloudPdfDownloader(){
                FileOutputStream output;
                ProgressBar pb;
                View view;
                String errorMsg = "";

                @Override
                protected void onPreExecute() {
                    // onPreExecute runs on the UI thread before doInBackground. The bar and this
                    // task are therefore stored on the cloud manager before the download begins.
                    pb = (ProgressBar)parentView.findViewById(R.id.sync_progress);
                    pb.setProgress(0);
                    refManager.cloudManager.currentPB = pb;
                    refManager.cloudManager.currentTask = this;
                    view = parentView;
                }

                @Override
                protected Boolean doInBackground(String... v) {
                    try {
                        // Opening the stream truncates the local database file before the download
                        // starts, so a copy is made first, which onCancelled puts back if the
                        // download fails.
                        File f = new File(Util.getDatabasePath(refManager.activity)+"/"+
                                Util.getString(refManager.activity, R.string.database_localname, R.string.folder_name));
                        if (f.exists()) Util.copy(f.getAbsolutePath(), f.getAbsolutePath() + ".bak");
                        output = new FileOutputStream(f);
                        // The remote path is built from the DB path and the login joined to the
                        // remote database name. The DB path is passed again as the third argument.
                        String path = refManager.cloudManager.getDBFilePath(refManager.activity.getDBPath(),
                                ((MendeleyRefManager)refManager).getLogin() +
                                refManager.getString(R.string.database_remotename_mendeley),
                                refManager.activity.getDBPath());
                        refManager.cloudManager.downloadFile(path, output);
                    } catch (IOException ioe) {
                        errorMsg = ioe.toString();
                        Log.v("yoyo.async.io", "ioe:" + ioe.toString());
                        cancel(true);
                    } catch (NullPointerException e) {
                        errorMsg = e.toString();
                        e.printStackTrace();
                        Log.v("yoyo.async.null", "exc: " + e.toString());
                        cancel(true);
                    }catch (Exception dbe){
                        Log.v("yoyo.async.db", "exc: "+ dbe.toString());
                        errorMsg = dbe.toString();
                        dbe.printStackTrace();
                        cancel(true);
                    }finally {
                        // The stream is closed on success and on failure alike, and a failed close
                        // also cancels the task.
                        if (output != null) {
                            try {
                                output.close();
                                Log.v("yoyo", "file closed");
                            } catch (IOException ee) {
                                errorMsg = ee.toString();
                                Log.v("yoyo", "other problem" + ee.toString());
                                cancel(true);
                            }
                        }
                    }
                    // The result is true even after an error. The outcome is carried by
                    // cancellation and errorMsg instead.
                    return true;
                }
                @Override
                protected void onProgressUpdate(Integer... progress) {
                    pb.setProgress((progress[0]));
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // An errorMsg equal to "unknown" gets the generic alert; any other non-empty
                    // text is appended to the cancel alert.
                    if (!errorMsg.equals("")) {
                        if (errorMsg.equals("unknown"))
                            refManager.alert(refManager.getString(R.string.alert_error));
                        else
                            refManager.alert(refManager.getString(R.string.alert_oncancel) + " " + errorMsg);
                    }

                    b.setText(refManager.getString(R.string.sync_success));
                    b.setEnabled(false);
                    pb.setVisibility(View.INVISIBLE);
                    pb.setProgress(0);

                    // The activity is told that the sync finished before its wait popup is
                    // dismissed.
                    refManager.activity.onSyncFinished();
                    refManager.activity.dismissWaitPopup();
                    Log.v("yoyo","pdfDownloadSuccess!!");
                }

                @Override
                protected void onCancelled(Boolean result) {
                    onSyncDownloadFailed(b, pb, errorMsg);
                }
            }.execute();
        } catch (Exception e) {
            refManager.alert(refManager.getString(R.string.alert_error) + " " + e.toString());
            Log.v("yoyo.sync.onclick", "exc:"+e.toString());
        }
    }

    public void checkChanges(final View v) {
        Log.v("y", "CheckChangesMendeley");
        ProgressBar pb = (ProgressBar)v.findViewById(R.id.sync_progress);
        // The bar stays hidden because a revision check reports no progress.
        pb.setVisibility(View.INVISIBLE);
        try {
            new AsyncTask<View, Void, List<CloudFile>>() {
                String errorMsg = "";
                View v;
                private List<CloudFile> info;

                @Override
                protected List<CloudFile> doInBackground(View... v2) {
                    try {
                        // The view is kept in a field so that onPostExecute and onCancelled can
                        // pass it to syncFragment.
                        v = v2[0];
                        // The remote file path is the DB path, "/", the login and the remote
                        // database name.
                        String path = refManager.activity.getDBPath()+"/"+((MendeleyRefManager)refManager).getLogin()+refManager.getString(R.string.database_remotename_mendeley);
                        Log.v("MSync.checkChanges:", path);
                        // Each cloud manager names the file for revisions in its own way, as
                        // MainActivity.getDBFilePath asks it to.
                        info = refManager.cloudManager.revisions(refManager.cloudManager.getDBPathForRevisions(path, path, refManager.activity.getDBPath()), 1); //info is a list of a single file
                    } catch (NullPointerException e) {
                        errorMsg = e.toString();
                        Log.v("yoyo.async.null", "exc: " + e.toString());
                        e.printStackTrace();
                        cancel(true);
                    }catch(Exception dbe)   {
                        errorMsg = dbe.toString();
                        dbe.printStackTrace();
                        Log.v("yoyo.async.db", "exc: "+ dbe.toString());
                        cancel(true);
                    }
                    // info is null if an exception came before its assignment.
                    return info;
                }
                @Override
                protected void onPostExecute(List<CloudFile> result) {
                    // If there are no revisions, epoch time Date(0) is shown in place of a
                    // modified date.
                    if(result !=null && result.size() > 0) {
                        syncFragment.setDate(new Date(result.get(0).modified), v);
                    }
                    else{
                        syncFragment.setDate(new Date(0), v);
                    }
                }
                @Override
                protected void onCancelled(List<CloudFile> result) {
                    // A failed check resets the check state in syncFragment and then shows the
                    // error text.
                    syncFragment.resetCheck(v);
                    refManager.alert(refManager.getString(R.string.alert_oncancel)+" "+errorMsg);
                }
            }.execute(v);
        } catch (Exception e) {
            Log.v("yoyo.sync.onclick", "exc:"+e.toString());
            refManager.alert(refManager.getString(R.string.alert_error) + " " + e.toString());
        }
    }

    /**
     * Runs "DROP TRIGGER" for each name in a cursor that must still be positioned before its first
     * row. The drops happen on a background thread, while the cursor is closed in onPostExecute on
     * the UI thread once all drops are done.
     */
    protected class TriggerDropper extends AsyncTask<Void, Void, Void> {
        Cursor c;
        SQLiteDatabase sqldb;

        TriggerDropper(Cursor c, SQLiteDatabase sqldb){
            this.c = c;
            this.sqldb = sqldb;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            while (c.moveToNext()) {
                sqldb.execSQL("DROP TRIGGER "+c.getString(0));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused)
        {
            c.close();
        }
    }
}
