/*
 * Loads the filtered publication list in the background, turning each row of the inherited SQLite
 * handle into a PaperData through PapersDatabaseLoader.parseSQL and appending it to the shared
 * allPapers list. When Altmetric sorting and display are on and the connection is fast, each paper
 * with a DOI also gets its score fetched over the network. Progress is published per row, and
 * cancellation stops the loop early.
 */
package net.minolin.aziz.refmanagers.papers;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.RefArticleLoaderAsync;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

import org.json.JSONException;

public class PapersArticleLoaderAsync extends RefArticleLoaderAsync {

    public PapersArticleLoaderAsync(MainActivity activity, PapersFragment papersFragment,
                                    PapersRefManager refManager, ArrayList<PaperData> allPapers) {
        super(activity,papersFragment,refManager,allPapers);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        Log.v("ArticleLoading", "On tourne");
        // Both inherited flags are set before allPapers is emptied and refilled.
        isRunning = true;
        setAllPapersLoaded(false);
        allPapers.clear();

        Cursor c;
        // order_by and order_direction are concatenated into the SQL text, so they must hold a
        // column name and a sort direction.
        c = refManager.sqldb.rawQuery("SELECT * FROM 'Publication' WHERE title <> 'Settings' AND (type>=0 OR type=-1000) AND marked_deleted=0 AND manuscript=0 AND read_status<>3 " +
                " ORDER BY " + order_by + " " + order_direction, null);

        totalSQLCount = c.getCount();

        int i = 0; // counter
        // Cancellation is checked before each row; the rows read so far stay in allPapers.
        while (c.moveToNext() && !isCancelled()) {
            PaperData pd = PapersDatabaseLoader.parseSQL(activity,refManager.sqldb, c, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType());

            if(activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked() && Connectivity.isConnectedFast(activity) && pd.doi != null && !pd.doi.equals("")){
                pd.altmetric_json = Util.getJSON("http://api.altmetric.com/v1/doi/"+pd.doi+"?key=YOUR_ALTMETRIC_API_KEY");
                if(pd.altmetric_json != null)
                    try {
                        // A missing or non-numeric score is printed and altmetric_score keeps its
                        // prior value.
                        pd.altmetric_score = (float)pd.altmetric_json.getDouble("score");
                    } catch (JSONException e) {e.printStackTrace();}
            }

            i++;
            allPapers.add(pd);
            // Publishes rows done and the total, e.g. {3, 40} after the third of 40 rows.
            publishProgress(new Integer[]{i, totalSQLCount});
        }
        c.close();
        return null;
    }
}
