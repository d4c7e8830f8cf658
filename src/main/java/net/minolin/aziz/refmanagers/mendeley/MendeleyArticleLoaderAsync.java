/*
 * Loads the library's non-deleted documents, newest first, into allPapers on a background task,
 * turning each row into a PaperData through MendeleyDatabaseLoader.parseSQL. When altmetric
 * sorting and display are both on and the connection is fast, it also fetches each paper's
 * altmetric record by DOI and stores its score. Progress is published after every row.
 */
package net.minolin.aziz.refmanagers.mendeley;

import android.database.Cursor;

import java.util.ArrayList;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.RefArticleLoaderAsync;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

import org.json.JSONException;

public class MendeleyArticleLoaderAsync extends RefArticleLoaderAsync {
    public MendeleyArticleLoaderAsync (MainActivity activity, PapersFragment papersFragment, MendeleyRefManager mendeleyRefManager, ArrayList<PaperData> allpapers){
        super(activity, papersFragment, mendeleyRefManager, allpapers);
    }

    @Override
    protected Void doInBackground(Void[] params) {
        // The flag is set here and the paper list is emptied before the query, so observers never
        // see a mix of old and new rows.
        isRunning = true;
        setAllPapersLoaded(false);
        allPapers.clear();
        Cursor c = refManager.sqldb.rawQuery("SELECT * FROM 'Documents' WHERE deletionPending='false' ORDER BY added DESC",null);
        totalSQLCount = c.getCount();
        int i=0;
        // On cancellation the loop stops early and allPapers keeps only the rows read so far; the
        // cursor is still closed below.
        while (c.moveToNext() && !isCancelled()) {
            PaperData pd = MendeleyDatabaseLoader.parseSQL(refManager.sqldb,c, activity.getAppFilesDir()+"/"+activity.getString(R.string.folder_name), activity.getCloudType());
            if(activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked() && Connectivity.isConnectedFast(activity)) {
                if (pd.doi != null && !pd.doi.equals("")) {
                    pd.altmetric_json = Util.getJSON("http://api.altmetric.com/v1/doi/" + pd.doi+"?key=YOUR_ALTMETRIC_API_KEY");
                    if (pd.altmetric_json != null) {
                        try {
                            pd.altmetric_score = (float) pd.altmetric_json.getDouble("score");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            i++;
            allPapers.add(pd);
            // Reports the running count and the total, e.g. {3, 40} after the third of 40 rows.
            publishProgress(new Integer[]{i, totalSQLCount});
        }
        c.close();
        return null;
    }
}
