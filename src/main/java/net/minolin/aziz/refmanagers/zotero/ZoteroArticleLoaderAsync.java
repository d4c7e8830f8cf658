/*
 * Loads the Zotero library from its SQLite database on a background thread into the shared
 * allPapers list. One query picks the rows to show, and each row becomes a PaperData through
 * ZoteroDatabaseLoader.parseSQL. When Altmetric sorting applies, the paper's score is fetched and
 * stored. Each paper is appended in cursor order and reported as progress against the row total.
 */
package net.minolin.aziz.refmanagers.zotero;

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

public class ZoteroArticleLoaderAsync extends RefArticleLoaderAsync {

    /**
     * All state lives in the base class; this constructor only hands it over.
     */
    public ZoteroArticleLoaderAsync(MainActivity activity, PapersFragment papersFragment, ZoteroRefManager refManager, ArrayList<PaperData> allPapers) {
        super(activity, papersFragment, refManager, allPapers);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The list is cleared before loading, so a rerun does not add the same papers twice.
        isRunning = true;
        setAllPapersLoaded(false);
        allPapers.clear();

        // The first branch keeps undeleted items that have an itemData row for field 110 and are
        // either not of type 1 or 14, or are attachments or notes without a parent. The second
        // branch adds parentless notes that are not attachments. UNION drops duplicate rows.
        String query =  " select its.itemID, its.key, its.dateAdded, itype.typeName from items its " +
                "          inner join itemData id " +
                "           on its.itemID=id.itemID " +
                "          inner join itemTypesCombined itype " +
                "         on its.itemTypeID=itype.itemTypeID " +
                "          where id.fieldID=110 " +
                "           and its.itemID in " +
                "               (SELECT itemID FROM 'items' WHERE itemTypeID  NOT IN (1, 14) " +
                "               UNION " +
                "                SELECT it.itemID FROM 'items' it " + // or itemAttachments which are not children
                "                  INNER JOIN itemAttachments ita " +
                "                  ON ita.itemID=it.itemID " +
                "                WHERE ita.parentItemID IS NULL " +
                "               UNION " +
                "                SELECT it2.itemID FROM 'items' it2 " + // or itemNotes which are not children
                "                  INNER JOIN itemNotes itn " +
                "                  ON itn.itemID=it2.itemID " +
                "                WHERE itn.parentItemID IS NULL " +
                "               ) " +
                "           and its.itemID not in (select itemID from deletedItems) " +
                "      union " +
                "   select it3.itemID, it3.key, it3.dateAdded, itype.typeName from 'items' it3 " + // get the standalone notes
                "  inner join itemNotes itn2 " +
                "  on it3.itemID=itn2.itemID " +
                "         inner join itemTypesCombined itype " +
                "         on it3.itemTypeID=itype.itemTypeID " +
                "   where itn2.parentItemID is null and it3.itemID not in (select itemID from itemAttachments) " +
                "          and it3.itemID not in (select itemID from deletedItems)";

        // we need to replace parentItemID with sourceItemID if query fails
        Cursor cursor;

        try {
            cursor = refManager.sqldb.rawQuery(query, null);
        } catch(Exception ex) {
            // Any exception from the first attempt triggers this retry, and a failure here is not
            // caught.
            cursor = refManager.sqldb.rawQuery(query.replaceAll("parentItemID", "sourceItemID"), null);
        }

        // This total is the denominator for every progress report.
        totalSQLCount = cursor.getCount();

        int progress = 0;

        // Cancellation is checked before each row, so a cancelled load leaves a partial list.
        while(cursor.moveToNext() && !this.isCancelled()) {
            PaperData pd = ZoteroDatabaseLoader.parseSQL(refManager.sqldb, cursor, activity.getAppFilesDir() + "/" +
                            activity.getString(R.string.folder_name), activity.getDBPath(), activity.settings.getString("CLOUD_PDF_FOLDER_PATH", ""), activity.getCloudType());

            // These conditions are re-checked for every row, including the network speed check.
            if (activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked()
                    && Connectivity.isConnectedFast(activity)) { // get the json data about the paper
                // Papers with a null or empty DOI skip the request.
                if (pd.doi != null && !pd.doi.equals("")) {
                    pd.altmetric_json = Util.getJSONAsync("http://api.altmetric.com/v1/doi/" + pd.doi + "?key=ALTMETRIC_API_KEY", pd);

                    // If the response lacks "score", the exception is logged and altmetric_score
                    // keeps its earlier value.
                    if (pd.altmetric_json != null)
                        try {
                            pd.altmetric_score = (float) pd.altmetric_json.getDouble("score");
                        } catch (JSONException jEx) {
                            jEx.printStackTrace();
                        }
                }
            }

            // After the third of 40 rows, this reports 3 and 40.
            progress++;
            allPapers.add(pd);
            this.publishProgress(progress, totalSQLCount);
        }

        // This runs after a normal finish and after cancellation.
        cursor.close();

        return null;
    }
}
