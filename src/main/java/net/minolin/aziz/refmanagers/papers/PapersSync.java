/*
 * Checks a cloud folder of database patches and applies them to the local SQLite library, or
 * replaces the whole database with a remote copy. checkChangesPapers3 pages through folder changes
 * from a saved cursor, collecting patches newer than a stored checkpoint into entries and updating
 * the sync buttons. startSyncPapers3 then downloads each collected patch, unzips it, merges it
 * through mergeDB, and saves the new cursor and checkpoint. checkChangesPapers2 and
 * startSyncPapers2 handle the whole-file path: reading the remote database's revision date and
 * downloading it over the local file. Network and database work run in AsyncTasks, whose results
 * and errors come back to the view on the UI thread.
 */
package net.minolin.aziz.refmanagers.papers;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudChanges;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudManagerException;
import net.minolin.aziz.cloud.CloudPdfDownloader;
import net.minolin.aziz.refmanagers.RefSync;
import net.minolin.util.Util;

public class PapersSync extends RefSync {
    /**
     * Preferences from the activity's default store; the constructor reads the saved cursor, the
     * library path and the patch folder name from it.
     */
    SharedPreferences settings;
    /**
     * Editor that startSyncPapers3 uses to save the cursor and checkpoint; nothing is persisted
     * until its apply call.
     */
    SharedPreferences.Editor editor;
    /**
     * Patches to apply, keyed by modification date; checkChangesPapers3 fills it and
     * startSyncPapers3 downloads and merges every value. Two patches with the same modification
     * time share a key, so the one put later replaces the earlier.
     */
    public Map<Date, CloudFile> entries;
    /**
     * Cloud path of the patch folder, built as library path + "/" + folder name; with both
     * settings empty it is just "/", which checkChangesPapers3 treats as unset.
     */
    String patchFolder = "";

    public PapersSync(PapersRefManager refManager) {
        super(refManager);
        settings = refManager.activity.getSharedPreferences();
        editor = settings.edit();
        // The saved cursor lets the change listing resume after the pages already processed
        // instead of from the start; it is null when none has been saved.
        cursor = settings.getString("CLOUD_LASTCHANGED_CURSOR", null);
        patchFolder = settings.getString("Library_fullpath","") + "/" + settings.getString("PatchesFolder", "");
    }

    /**
     * Returns the name of every table in the local database and, as a side task, starts dropping
     * each of its triggers.
     */
    public ArrayList<String> openDB() {
        ArrayList<String> tableList = new ArrayList<>();
        // The trigger cursor is handed to TriggerDropper, which iterates and closes it; the
        // variable is then reused for a separate table query.
        Cursor tableCursor = refManager.sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='trigger'", null);
        // execute returns at once, so triggers may still be being dropped when the table list is
        // returned.
        new TriggerDropper(tableCursor, refManager.sqldb).execute();
        tableCursor = refManager.sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (tableCursor.moveToNext()) {
            tableList.add(tableCursor.getString(0));
        }
        tableCursor.close();
        return tableList;
    }

    /**
     * Drops, on a background thread, every trigger named in the cursor's first column, then closes
     * the cursor back on the UI thread.
     */
    protected class TriggerDropper extends AsyncTask<Void, Void, Void> {
        Cursor c;
        SQLiteDatabase sqldb;
        TriggerDropper(Cursor c, SQLiteDatabase sqldb) {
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

    /**
     * Applies one unpacked patch database to the local database in two steps, deletions first and
     * then upserts. The file must be an SQLite database with a changeLog table that has modType,
     * modTable and modUUID columns.
     */
    public void mergeDB(String filepath) {
        Log.v("yoyo:db:file", filepath);
        SQLiteDatabase db2 = SQLiteDatabase.openDatabase(filepath,null,SQLiteDatabase.OPEN_READONLY);
        // Rows with modType 1 record deletions, each naming the table and uuid of a row to remove.
        // They need their own pass because the INSERT OR REPLACE step below can only add or
        // overwrite rows, never remove them.
        Cursor db2Cursor = db2.rawQuery("SELECT * FROM changeLog WHERE modType=1", null);
        while (db2Cursor.moveToNext()) {
            // The table name comes from the patch, so it is quoted as an identifier, while the
            // uuid is bound as an argument. Example: modTable Papers and modUUID abc run DELETE
            // FROM "Papers" WHERE uuid=? with abc.
            refManager.sqldb.execSQL("DELETE FROM " +
                    quoteIdentifier(db2Cursor.getString((db2Cursor.getColumnIndex("modTable")))) +
                    " WHERE uuid=?",
                    new Object[]{db2Cursor.getString((db2Cursor.getColumnIndex("modUUID")))});
        }
        db2Cursor.close();
        // Attaching lets one statement read the patch and write the local table on the same
        // connection. tempDB has to be detached at the end, since SQLite rejects a second attach
        // under an alias that is still in use.
        refManager.sqldb.execSQL("ATTACH DATABASE '" + filepath + "' AS tempDB");
        // Only logs the attached databases.
        List<Pair<String, String>> tS = refManager.sqldb.getAttachedDbs();
        for (Pair<String, String> pS : tS) {
            Log.v("yoyo", pS.first + "-" + pS.second);
        }
        // Only tables named in tableList are merged; a table present in the patch but not in the
        // list is skipped.
        for (String tableName : tableList) {
            String newName = "tempDB."+tableName;
            Cursor t = refManager.sqldb.rawQuery("SELECT name FROM tempDB.sqlite_master WHERE name='"+tableName+"'",null);
            // A table missing from the patch is skipped, so a patch may carry only some of the
            // tables.
            if (t.getCount() > 0) {
                // SELECT * maps columns by position, so each patch table needs the same column
                // count and order as the local one. A row whose primary or unique key already
                // exists locally is replaced whole by the patch row.
                refManager.sqldb.execSQL("INSERT OR REPLACE INTO "+tableName+" SELECT * FROM "+newName);
            }
            t.close();
        }
        refManager.sqldb.execSQL("DETACH tempDB");
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so SQLite reads it as one
     * identifier. Example: my"tab becomes "my""tab".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Scans one page of changes in the patch folder from cursor, adds new patches to entries and,
     * while more pages remain, calls itself again; after the last page it updates the sync button
     * and message. newentries carries the patches found on earlier pages, and null starts an empty
     * map.
     */
    public void checkChangesPapers3(final View v, final String cursor, Map<Date, CloudFile> newentries) {
        Log.v("f", "patchFolder "+patchFolder);
        // Fallback when the library settings are absent: the defaults give /drive/patches. If the
        // keys hold empty strings the result is "/" again.
        if (patchFolder.equals("") || patchFolder.equals("/")) {
            patchFolder = settings.getString("Library_fullpath","/drive")
                    + "/" + settings.getString("PatchesFolder","patches");
        }
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.sync_progress);
        if (pb != null) {
            pb.setVisibility(View.INVISIBLE);
        }
        // Reusing the passed map is what lets successive pages accumulate into one set of patches.
        if (newentries == null) {
            entries = new TreeMap<Date, CloudFile>();
        }
        else {
            entries = newentries;
        }
        final TextView outdate = (TextView) v.findViewById(R.id.outdate_msg);
        if (outdate != null) {
            outdate.setVisibility(View.INVISIBLE);
        }
        try {
            new AsyncTask<View, Void, CloudChanges>() {
                private CloudChanges info;
                TextView outdate;
                String errorMsg = "";
                View v;
                @Override
                protected CloudChanges doInBackground(View... views) {
                    try {
                        v = views[0];
                        info = refManager.cloudManager.retrieveChangesFromFolder(patchFolder,cursor);
                    } catch (NullPointerException npe) {
                        errorMsg = npe.toString();
                        npe.printStackTrace();
                        Log.v("yoyo.async.null", "exc: " +npe.toString());
                    }
                    catch (CloudManagerException dbe) {
                        errorMsg = dbe.toString();
                        dbe.printStackTrace();
                        Log.v("yoyo.async.db", "exc: " + dbe.toString());
                    }
                    catch (Exception exc) {
                        errorMsg = exc.toString();
                        exc.printStackTrace();
                    }
                    return info;
                }

                @Override
                protected void onPostExecute(final CloudChanges result) {
                    // The error is reported but processing goes on; because a failed listing
                    // leaves result null, the else branch at the end raises its own alert as well.
                    if (!errorMsg.equals("")) {
                        syncFragment.resetCheck(v);
                        refManager.alert(refManager.getString(R.string.alert_error) + " " +  errorMsg);
                    }
                    outdate = (TextView) v.findViewById(R.id.outdate_msg);

                    // LastCheckPoint holds milliseconds since the epoch as a string; the default
                    // "0" puts the checkpoint at the epoch, so every patch counts as new.
                    SharedPreferences settings = refManager.activity.getSharedPreferences("PFAPrefs", 0);
                    Date checkpointDate = new Date();
                    checkpointDate.setTime(Long.parseLong(settings.getString("LastCheckPoint","0")));

                    Log.v("yoyo:sync", "cursor: " + cursor);
                    Log.v("yoyo:sync", "LastCheckPoint: " + settings.getString("LastCheckPoint","not set"));
                    Log.v("yoyo:sync", "test:"+checkpointDate.toString());
                    if (result != null && result.entries != null) {
                        for (int i = 0; i < result.entries.size(); i++) {
                            String path = result.entries.get(i).lcPath;
                            Log.v("yoyo:sync", "patchFolder: " + patchFolder);
                            Log.v("yoyo:sync", "file: " + result.entries.get(i) + " lcPath: " + path);
                            CloudFile metadata = result.entries.get(i).metadata;
                            if (metadata != null) {
                                Date patchDate = new Date(metadata.modified);
                                Log.v("LastCheckPoint", patchDate.toString() + " " + checkpointDate.toString());
                                Log.v("Path",path);
                                Log.v("PathFolder2",refManager.cloudManager.getSlashedFolder(patchFolder));
                                // This block only logs; the lowercase comparison has no effect on
                                // which patches are picked.
                                if (path.contains(patchFolder.toLowerCase())) {
                                    Log.v("NEW PAPERS","path:"+path);
                                    Log.v("NEW PAPERS","date1:"+metadata.modified+" vs "+checkpointDate.getTime());
                                    Log.v("NEW PAPERS","date2:"+patchDate.getTime()+" vs "+checkpointDate.getTime());
                                }
                                // A patch is kept only when its path contains the slashed patch
                                // folder and it was modified strictly after the checkpoint.
                                // Example: with checkpoint 1000 ms, a patch modified at 1500 ms is
                                // added, one at exactly 1000 ms is not.
                                if (path.contains(refManager.cloudManager.getSlashedFolder(patchFolder)) &&
                                        patchDate.after(checkpointDate)) {
                                    entries.put(patchDate, metadata);
                                    Log.v("NEW PAPERS", "new entry detected " + entries.size());
                                }
                                else if (path.contains(refManager.cloudManager.getSlashedFolder(patchFolder))) {
                                    Log.v("New papers", "new entry" + entries.size());
                                }
                            }
                        }
                        Log.v("yoyo:newsync:hasMore", result.hasMore?"Yes":"No");
                        // With more pages, the cursor is saved now and another task is started for
                        // the next page with the entries gathered so far; the buttons stay
                        // unchanged until the last page.
                        if (result.hasMore) {
                            setCursor(result.cursor);
                            checkChangesPapers3(v, result.cursor, entries);
                        }
                        else {
                            // A null cursor on the last page leaves the previously stored one in
                            // place.
                            if (result.cursor != null) {
                                setCursor(result.cursor);
                            }
                            else {
                                Log.v("yoyo:sync", "cursor is null, probably the end!!!");
                            }
                            final Button b = (Button) v.findViewById(R.id.start_sync);
                            Button check = (Button) v.findViewById(R.id.check_Version);
                            Log.v("NEW PAPERS", "entries size:"+entries.size());
                            // When patches were found, the sync button is offered and the check
                            // button hidden, so no new scan starts over the collected entries.
                            // With none, the check button is re-enabled for another try.
                            if (entries.size() > 0) {
                                b.setEnabled(true);
                                b.setText(refManager.getString(R.string.sync_syncnow));
                                b.setVisibility(View.VISIBLE);
                                outdate.setText(refManager.getString(R.string.sync_newpatches));
                                outdate.setVisibility(View.VISIBLE);
                                check.setText(refManager.getString(R.string.sync_checkforupdates));
                                check.setEnabled(false);
                                check.setClickable(false);
                                check.setVisibility(View.INVISIBLE);
                            } else {
                                outdate.setText(refManager.getString(R.string.sync_nonewpatch));
                                outdate.setVisibility(View.VISIBLE);
                                check.setText(refManager.getString(R.string.sync_checkforupdates));
                                check.setEnabled(true);
                                check.setClickable(true);
                            }

                            try {
                                // A NullPointerException from dismissing the popup is treated as
                                // an error: the check is reset and a generic alert is shown.
                                refManager.activity.dismissWaitPopup();
                            }
                            catch (NullPointerException e) {
                                syncFragment.resetCheck(v);
                                refManager.alert(refManager.getString(R.string.alert_error));
                            }
                        }
                    }
                    else {
                        // A null result, as after a failed listing, resets the check and alerts as
                        // cancelled.
                        syncFragment.resetCheck(v);
                        refManager.alert(refManager.getString(R.string.alert_oncancel));
                    }
                }

                @Override
                protected void onCancelled(CloudChanges result) {
                    // Runs only if the task is cancelled; doInBackground here never cancels
                    // itself.
                    syncFragment.resetCheck(v);
                    refManager.alert(refManager.getString(R.string.alert_oncancel) + " " + errorMsg);
                }

            }.execute(v);
        }
        catch (Exception exception) {
            // Covers failures while creating or starting the task, not those raised inside it.
            refManager.alert(refManager.getString(R.string.alert_error) + exception.toString());
            syncFragment.resetCheck(v);
            Log.v("yoyo.sync.onclick", "exc:" + exception.toString());
        }
    }

    // Check changes in the cloud and update the last updated checkMessage in the view
    public void checkChangesPapers2(final View v) {
        Log.v("y", "CheckChangesPapers2");
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.sync_progress);
        pb.setVisibility(View.INVISIBLE);
        try {
            new AsyncTask<View, Void, List<CloudFile>>() {
                private List<CloudFile> info;
                View v;
                String errorMsg = "";

                @Override
                protected List<CloudFile> doInBackground(View... views) {
                    try {
                        v = views[0];
                        // Asks for revisions of the remote database file at the database folder
                        // plus the remote database name; onPostExecute shows the modified time of
                        // the first one returned.
                        info = refManager.cloudManager.revisions(refManager.activity.getDBPath() +
                                "/" + refManager.getString(R.string.database_remotename),1);
                    } catch (NullPointerException e) {
                        errorMsg = e.toString();
                        Log.v("yoyo.async.null", "exc: " +e.toString());
                        e.printStackTrace();
                        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
                        // the error path never reaches result.get(0).
                        this.cancel(true);
                    }
                    catch (Exception dbe) {
                        errorMsg = dbe.toString();
                        Log.v("yoyo.async.db", "exc: " + dbe.toString());
                        this.cancel(true);
                    }
                    return info;
                }

                @Override
                protected void onPostExecute(final List<CloudFile> result) {
                    // Needs at least one revision in the list; modified is read as milliseconds
                    // for Date.
                    syncFragment.setDate(new Date(result.get(0).modified),v);
                }

                @Override
                protected void onCancelled(List<CloudFile> result) {
                    syncFragment.resetCheck(v);
                    refManager.alert(refManager.getString(R.string.alert_oncancel) + " " + errorMsg);
                }

            }.execute(v);
        }
        catch (Exception exception) {
            Log.v("yoyo.sync.onclick", "exc:" + exception.toString());
            refManager.alert(refManager.getString(R.string.alert_error) + " " + exception.toString());
        }
    }

    /**
     * Downloads, unpacks and merges every patch in entries in iteration order, then saves the
     * cursor and checkpoint unless something failed. entries must already be filled by
     * checkChangesPapers3.
     */
    public void startSyncPapers3(final View v) {
        final Button b = (Button) v.findViewById(R.id.start_sync);
        b.setText(refManager.getString(R.string.sync_syncing));
        b.setTextColor(Color.BLACK);
        b.setEnabled(false);
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.sync_progress);
        pb.setVisibility(View.VISIBLE);
        try {
            new CloudPdfDownloader() {
                FileOutputStream output;
                ProgressBar pb;
                View view;
                String errorMsg = "";

                @Override
                protected void onPreExecute() {
                    pb = (ProgressBar) v.findViewById(R.id.sync_progress);
                    pb.setProgress(0);
                    // Registers the bar and this task with the cloud manager so its download code
                    // can reach them.
                    refManager.cloudManager.currentPB = pb;
                    refManager.cloudManager.currentTask = this;
                    view = v;
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    // Patches are staged in a Patches folder under the local database directory.
                    Util.mkdir(Util.getDatabasePath(refManager.activity) + "/Patches/");
                    int i = 0;
                    // Newest modification time among downloaded patches; it becomes the new
                    // checkpoint.
                    long latestDate = 0;
                    // When entries is the TreeMap from checkChangesPapers3, iteration runs oldest
                    // first, so a later patch overwrites rows an earlier one changed.
                    for (Map.Entry<Date, CloudFile> mapEntry : entries.entrySet()) {
                        Log.v("yoyo:sync","Patch from date: "+mapEntry.getKey().toString());
                        CloudFile entry =  mapEntry.getValue();
                        Log.v("yoyo:sync2",entry.fileName());
                        try {
                            File f = new File(Util.getDatabasePath(refManager.activity) +
                                    "/Patches/" +
                                    entry.fileName());
                            output = new FileOutputStream(f);
                            // Turns off the manager's own progress display so the bar shows
                            // per-patch progress; onPostExecute turns it back on.
                            refManager.cloudManager.showProgress = false;
                            refManager.cloudManager.downloadFile(entry.path, output);
                            // The checkpoint only moves past patches whose download returned
                            // without an exception.
                            if (mapEntry.getKey().getTime() > latestDate) {
                                latestDate = mapEntry.getKey().getTime();
                            }
                        } catch (IOException ioe) {
                            errorMsg = ioe.toString();
                            Log.v("yoyo.async2.io", "ioe:" + ioe.toString());
                        } catch (NullPointerException e) {
                            errorMsg = e.toString();
                            Log.v("yoyo.async2.null", "exc: " +e.toString());
                        } catch (Exception dbe) {
                            errorMsg = dbe.toString();
                            Log.v("yoyo.async2.db", "exc: " + dbe.toString());
                        } finally {
                            if (output != null) {
                                try {
                                    output.close();
                                    Log.v("yoyo:sync2", "file closed");

                                } catch (IOException ee) {
                                    errorMsg = ee.toString();
                                    Log.v("yoyo:sync2", "other problem" + ee.toString());
                                }
                            }
                        }
                        Log.v("yoyo:sync2", "pdfDownloadSuccess!! --" +Integer.toString(i) + " / " + Integer.toString(entries.size()));
                        // The download is a zip; unpackZip reports whether it extracted, and the
                        // database inside is read from fileName + "_unzipped". Example: a patch
                        // named p1 is merged from Patches/p1_unzipped.
                        if (Util.unpackZip(Util.getDatabasePath(refManager.activity) + "/Patches/",entry.fileName())) {
                            Log.v("yoyo:sync2", "starting Database integration");
                            try {
                                mergeDB(Util.getDatabasePath(refManager.activity) + "/Patches/" + entry.fileName() + "_unzipped");
                            } catch (SQLException e) {
                                errorMsg = e.toString();
                            }
                            try {
                                // Only the downloaded zip is deleted; the unpacked database stays
                                // in Patches.
                                File file = new File(Util.getDatabasePath(refManager.activity) + "/Patches/" + entry.fileName());
                                if (file.delete()) {
                                    Log.v("yoyo:sync2", "Deletion successful");
                                } else {
                                    Log.v("yoyo:sync2", "Deletion failed");
                                }
                            }
                            catch (Exception e) {
                                errorMsg = e.toString();
                                Log.v("yoyo:sync2", "Problem deleting");
                            }
                        }
                        else {
                            // "unknown" marks an unzip failure; onPostExecute shows a generic
                            // alert for it instead of the message.
                            errorMsg = "unknown";
                            Log.v("yoyo:sync2", "Problem unzipping");
                        }

                        i++;
                        // Percentage after each patch: 3 patches give 33, 66 and 100. With no
                        // entries the loop never runs, so the division never sees zero.
                        publishProgress(i * 100 / entries.size());
                    }
                    Log.v("finished syncing", "last cursor is " + cursor);
                    // A failed patch leaves the cursor and checkpoint as they were, so the next
                    // sync applies it again.
                    if (errorMsg.equals("")) {
                        editor.putString("CLOUD_LASTCHANGED_CURSOR", refManager.cloudManager.getLastCursor(cursor));
                        // latestDate stays 0 when nothing was downloaded, and the checkpoint is
                        // then saved as 0.
                        editor.putString("LastCheckPoint", Long.toString(latestDate));
                    }
                    // apply writes in the background and runs even when nothing was put.
                    editor.apply();
                    // Always returns true; failures reach the user only through errorMsg.
                    return true;
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    pb.setProgress(progress[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // Errors are alerted, yet the button still shows the success text and the sync
                    // is reported finished.
                    if (!errorMsg.equals("")) {
                        if (errorMsg.equals("unknown")) {
                            refManager.alert(refManager.getString(R.string.alert_error));
                        } else {
                            refManager.alert(refManager.getString(R.string.alert_oncancel) + " " + errorMsg);
                        }
                    }
                    b.setText(refManager.getString(R.string.sync_success));
                    b.setEnabled(false);
                    pb.setVisibility(View.INVISIBLE);
                    pb.setProgress(0);
                    refManager.activity.onSyncFinished();
                    refManager.activity.dismissWaitPopup();
                    // Restores the manager's progress display after the per-patch downloads.
                    refManager.cloudManager.showProgress = true;
                }

            }.execute();
        }
        catch (Exception exception) {
            refManager.alert(refManager.getString(R.string.alert_error) + exception.toString());
            Log.v("yoyo.sync2.onclick", "exc:" + exception.toString());
        }
        finally {
            // This finally runs as soon as the task is queued, before the background loop sets
            // showProgress to false for each download.
            refManager.cloudManager.showProgress = true;
        }
    }

    /**
     * Replaces the local database file with the remote one in a single download. Any failure
     * cancels the task, so onCancelled handles it and onPostExecute is skipped.
     */
    public void startSyncPapers2(final View v) {
        final Button b = (Button) v.findViewById(R.id.start_sync);
        b.setText(refManager.getString(R.string.sync_syncing));
        b.setTextColor(Color.BLACK);
        b.setEnabled(false);
        ProgressBar pb = (ProgressBar) v.findViewById(R.id.sync_progress);
        pb.setVisibility(View.VISIBLE);
        try {
            new CloudPdfDownloader(){
                FileOutputStream output;
                ProgressBar pb;
                View view;
                String errorMsg = "";

                @Override
                protected void onPreExecute() {
                    pb = (ProgressBar) v.findViewById(R.id.sync_progress);
                    pb.setProgress(0);
                    refManager.cloudManager.currentPB = pb;
                    refManager.cloudManager.currentTask = this;
                    view = v;
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    try {
                        File f = new File(Util.getDatabasePath(refManager.activity) + "/" +
                                Util.getString(refManager.activity, R.string.database_localname, R.string.folder_name));
                        // A copy of the old file, which onCancelled puts back.
                        if (f.exists()) Util.copy(f.getAbsolutePath(), f.getAbsolutePath() + ".bak");
                        // Opening the stream truncates the local file, which is why the copy is
                        // taken first.
                        output = new FileOutputStream(f);
                        refManager.cloudManager.downloadFile(refManager.activity.getDBPath() +
                                "/" + refManager.getString(R.string.database_remotename), output);
                    } catch (IOException ioe) {
                        errorMsg = ioe.toString();
                        Log.v("yoyo.async.io", "ioe:" + ioe.toString());
                        // cancel(true) leaves the return value unused and routes the task to
                        // onCancelled once doInBackground ends.
                        this.cancel(true);
                    } catch (NullPointerException e) {
                        errorMsg = e.toString();
                        e.printStackTrace();
                        Log.v("yoyo.async.null", "exc: " +e.toString());
                        this.cancel(true);
                    } catch (Exception dbe) {
                        Log.v("yoyo.async.db", "exc: " + dbe.toString());
                        errorMsg = dbe.toString();
                        this.cancel(true);
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                                Log.v("yoyo", "file closed");

                            } catch (IOException ee) {
                                errorMsg = ee.toString();
                                Log.v("yoyo", "other problem" + ee.toString());
                                this.cancel(true);
                            }
                        }
                    }
                    return true;
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    pb.setProgress(progress[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (!errorMsg.equals("")) {
                        if (errorMsg.equals("unknown")) {
                            refManager.alert(refManager.getString(R.string.alert_error));
                        }
                        else {
                            refManager.alert(refManager.getString(R.string.alert_oncancel) + " " + errorMsg);
                        }
                    }
                    // Reached only when the task was not cancelled, that is when the download and
                    // close raised nothing.
                    b.setText(refManager.getString(R.string.sync_success));
                    b.setEnabled(false);
                    pb.setVisibility(View.INVISIBLE);
                    pb.setProgress(0);
                    refManager.activity.onSyncFinished();
                    refManager.activity.dismissWaitPopup();
                    Log.v("yoyo","pdfDownloadSuccess!!");
                }

                @Override
                protected void onCancelled(Boolean result) {
                    // Hands the button, the bar and the error text to onSyncDownloadFailed, the
                    // one place this task's failures are handled.
                    onSyncDownloadFailed(b, pb, errorMsg);
                }

            }.execute();
        }
        catch (Exception exception) {
            refManager.alert(refManager.getString(R.string.alert_error) + " " + exception.toString());
            Log.v("yoyo.sync.onclick", "exc:" + exception.toString());
        }
    }
}
