/*
 * Fills the paper, author, tag and collection lists and maps inherited from RefDatabaseLoader from
 * the local SQLite library. parseSQL builds one PaperData from the current Documents row, pulling
 * the first author from DocumentContributors and PDF details from DocumentFiles and Files; both
 * getAllPapers and the async article loader rely on it. Each getAll method clears its own
 * structures before refilling them, so a call replaces the earlier result rather than adding to
 * it. Progress goes out through publishProgress with a small integer stage as the first argument.
 */
package net.minolin.aziz.refmanagers.mendeley;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefDatabaseLoader;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;
import net.minolin.aziz.util.Citekey;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

import org.json.JSONException;

public class MendeleyDatabaseLoader extends RefDatabaseLoader {
    public MendeleyDatabaseLoader(MainActivity activity, RefManager refManager, ProgressBar pb, TextView info,
                 	ArrayList<PaperData> allPapers,
                 	List<String> authorListDataHeader,
                 	List<String> authorHeaderFullName,
                 	HashMap<String, ArrayList<PaperData>> authorListDataChild,
                 	List<String> tagListDataHeader,
                 	List<String> tagHeaderFullName,
                 	HashMap<String, ArrayList<PaperData>> tagListDataChild,
                 	List<String> collectionListDataHeader,
                 	List<String> collectionHeaderUuid,
                 	HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild){
        super(activity, refManager, pb, info, allPapers, authorListDataHeader, authorHeaderFullName, authorListDataChild, tagListDataHeader, tagHeaderFullName, tagListDataChild, collectionListDataHeader, collectionHeaderUuid, collectionListDataChild);
    }

    /**
     * The cursor must already be positioned on a Documents row, and column 0 is taken as the
     * document id. Null columns fall back to defaults: publication and title become "Unknown",
     * year "1900" and DOI "". The label and rating stay 0.
     */
    public static PaperData parseSQL(SQLiteDatabase sqldb, Cursor c, String app_folder, CloudManager.Type cloud_type) {
        PaperData result = new PaperData();
        boolean pdf_available = false;
        boolean pdf_downloaded = false;
        String pdfpath = "";
        int tag_label = 0;
        int star_label = 0;
        boolean favourite = false;

        String curJournal = ((c.getString(c.getColumnIndex("publication")) == null) ? "Unknown" : c.getString(c.getColumnIndex("publication")));
        // Only the exact text "true" counts as a favourite; null or any other value gives false.
        favourite = ((c.getString(c.getColumnIndex("favourite")) != null) ? c.getString(c.getColumnIndex("favourite")).equals("true") : false);
        String citekey = c.getString(c.getColumnIndex("citationKey"));

        String curDOI = c.getString(c.getColumnIndex("doi"));
        if (curDOI == null) curDOI = "";
        String curTitle = c.getString(c.getColumnIndex("title"));
        if (curTitle == null) curTitle = "Unknown";
        String curYear = c.getString(c.getColumnIndex("year"));
        if (curYear == null) curYear = "1900";
        Double curImported= c.getDouble(c.getColumnIndex("added"));
        Double curLastread = c.getDouble(c.getColumnIndex("dateAccessed"));
        String curAuthor = "Unknown";
        // Only the lastName of the first contributor row returned is used, and no ORDER BY fixes
        // which row that is.
        Cursor cursor_author = sqldb.rawQuery("SELECT * FROM 'DocumentContributors' WHERE documentId=" + c.getInt(0), null);
        cursor_author.moveToNext();
        if (cursor_author != null && cursor_author.getCount() > 0) {
            if (cursor_author.getColumnIndex("lastName") >= 0 && cursor_author.getString(cursor_author.getColumnIndex("lastName")) != null)
                curAuthor = cursor_author.getString(cursor_author.getColumnIndex("lastName"));
        }
        cursor_author.close();
        String citekey_base = curAuthor;
        String canonical_title = curTitle;
        // The value read from citationKey above is replaced here by a key built from the author's
        // last name, the year, the DOI and the title.
        citekey = Citekey.get(citekey_base, curYear, curDOI, canonical_title);

        String curUuid = c.getString(c.getColumnIndex("uuid"));
        //cursor to get the file hash
        Cursor hashCursor = sqldb.rawQuery("SELECT hash FROM 'DocumentFiles' WHERE documentId='" + c.getInt(0) + "'", null);
        Log.v("MDL: ", String.valueOf(hashCursor.getCount()));
        // Only the first DocumentFiles row is used. Its hash leads to the Files row, and pdfpath
        // keeps only the last segment of localUrl, slash included. For example, ".../papers/a.pdf"
        // becomes "Downloaded/a.pdf".
        if (hashCursor.getCount() > 0) {
            hashCursor.moveToNext();
            pdf_available = true;
            Cursor fileCursor = sqldb.rawQuery("SELECT localUrl FROM 'Files' " +
                    "WHERE hash='" +
                    hashCursor.getString(hashCursor.getColumnIndex("hash")) + "'", null);
            fileCursor.moveToNext();
            String filename = fileCursor.getString(fileCursor.getColumnIndex("localUrl"));
            pdfpath = "Downloaded" + filename.substring(filename.lastIndexOf("/"));
            // For a cloud-backed library the PDF counts as downloaded only if it exists under
            // app_folder. A LOCAL library treats it as already present.
            if (cloud_type != CloudManager.Type.LOCAL) {
                File pdf_file = new File(app_folder + "/" + pdfpath);
                pdf_downloaded = pdf_file.exists();
            }
            else pdf_downloaded = true;
            fileCursor.close();
        }
        hashCursor.close();
        result.setAll(curTitle, curAuthor, curYear, curJournal, curUuid, curLastread, curImported, pdf_available, pdf_downloaded, pdfpath, citekey);

        result.setLabel(tag_label);
        result.setRating(star_label);
        result.setFlag(favourite);
        result.setDOI(curDOI);

        // Every PaperData built here is marked as a stand-alone attachment.
        result.isStandAloneFile = true;
        result.type = "attachment";
        return result;
    }

    @Override
    public void getAllPapers(String query) {
        // pb may be null, in which case no bar is reset.
        if (pb != null){
            pb.setProgress(0);
        }
        allPapers.clear();
        // The query text is appended verbatim after the deletionPending condition, so a non-empty
        // query must be a fragment that can follow it, such as one starting with AND.
        Cursor c = refManager.sqldb.rawQuery("SELECT * FROM 'Documents' WHERE deletionPending='false' " + query + " ORDER BY added DESC",null);
        totalSQLCount = c.getCount();
        int i=0;
        while (c.moveToNext()) {
            PaperData pd = parseSQL(refManager.sqldb,c, activity.getAppFilesDir()+"/"+activity.getString(R.string.folder_name), activity.getCloudType());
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
            allPapers.add(pd);
            i++;
            // All terms are integers and are evaluated left to right. With queryCount 4,
            // totalSQLCount 50 and i 10, this gives 100/4 = 25, then 25*10 = 250, then 250/50 = 5.
            // The paper stage therefore fills only the first quarter of the bar.
            publishProgress(0, (100 / queryCount * i / totalSQLCount));
        }
        c.close();
    }

    @Override
    public void getAllAuthors(String query) {
        String q = query;
        authorListDataHeader.clear();
        authorListDataChild.clear();
        authorListDataHeaderFullName.clear();

        String[] args = null;
        // An empty query lists every author. Otherwise the query is trimmed, lower-cased and bound
        // as a substring pattern on the last name, so "  Smi " matches with "%smi%".
        if (!q.equals("")){
            args = new String[]{"%" + q.trim().toLowerCase() + "%"};
            q = "WHERE lower(lastName) LIKE ?";
        }
        // GROUP BY yields one row for each distinct last name and first name pair, and the rows
        // are sorted by last name.
        Cursor header_cursor = refManager.sqldb.rawQuery("SELECT firstNames, lastName FROM 'DocumentContributors' " + q +
                " GROUP BY lastName,firstNames " +
                "ORDER BY lastName ",args);
        int sql_count = header_cursor.getCount();
        int i = 0;
        while(header_cursor.moveToNext()){
            // only authors with at least one non-deleted document are listed
            Cursor checkCountCursor = refManager.sqldb.rawQuery("SELECT * FROM 'Documents' " +"WHERE deletionPending='false' " +
                    "AND id IN (SELECT documentId FROM 'DocumentContributors' " +
                    "WHERE lastName=? AND ifnull(firstNames,'')=?)",
                    new String[]{header_cursor.getString(1), header_cursor.isNull(0) ? "" : header_cursor.getString(0)});

            // The header is written as "Last, First", and the same text serves as both the display
            // header and the map key.
            if (checkCountCursor.getCount()  > 0 ){
                String fullname = header_cursor.getString(header_cursor.getColumnIndex("lastName")) +
                        ", " + header_cursor.getString(header_cursor.getColumnIndex("firstNames"));
                authorListDataHeader.add(fullname);
                authorListDataHeaderFullName.add(fullname);
                if (fullname!=null)
                    authorListDataChild.put(authorListDataHeader.get(authorListDataHeader.size()-1), new ArrayList<PaperData>());
                i++;
                // The author stage starts after the paper stage's share. With queryCount 4 and
                // sql_count 20, a full run reaches 25 + 25*20/20 = 50. Since i counts only the
                // listed authors, the bar can stop short of that.
                publishProgress(1, 100 / queryCount + 100 / queryCount * i / sql_count);
            }

            checkCountCursor.close();
        }
        header_cursor.close();
        // Stage 2 with 99 marks the end of the author pass.
        publishProgress(2, (99));
    }

    @Override
    public void getAllCollections(String query) {
        collectionListDataHeader.clear();
        collectionListDataChild.clear();
        collectionHeaderUuid.clear();

        String q = query;
        // The first bound value selects the top-level folders, whose parentId is -1. The name
        // filter, when given, applies only at that top level, because findThemAll fetches children
        // without it.
        String[] args = new String[]{"-1"};
        if (!q.equals("")) {
            args = new String[]{"-1", "%"+q.trim().toLowerCase()+"%"};
            q = "AND lower(name) LIKE ?";
        }

        // The sort column is concatenated into the SQL and compared in lower case, so "alpha"
        // sorts before "Beta".
        String order = "name";
        Cursor children = refManager.sqldb.rawQuery("SELECT * FROM 'Folders' WHERE parentId=? " +
                q +
                " ORDER BY LOWER(" + order + ") ", args);

        // The walk starts with an empty prefix, so top-level folders get paths like "Name/".
        findThemAll(children, "");
        children.close();
    }


    @Override
    public void getAllTags(String query) {
        tagListDataHeader.clear();
        tagListDataChild.clear();
        tagListDataHeaderFullName.clear();

        String q = query;
        String[] args = null;
        if (!q.equals("")) {
            args = new String[]{"%" + q.trim().toLowerCase() + "%"};
            // This follows the same substring rule as authors: a tag matches when its lower-cased
            // text contains the trimmed, lower-cased query.
            q = "WHERE lower(tag) LIKE ?";
        }

        Cursor header_cursor = refManager.sqldb.rawQuery("SELECT DISTINCT tag FROM 'DocumentTags' " + q +
                " ORDER BY tag ", args);
        int sql_count = header_cursor.getCount();
        int i = 0;
        while(header_cursor.moveToNext()){
            String tagValue = header_cursor.getString(0);
            tagListDataHeader.add(tagValue);
            tagListDataHeaderFullName.add(tagValue);
            // The tag text itself is the map key. DISTINCT in the query keeps keys from repeating.
            tagListDataChild.put(tagListDataHeader.get(tagListDataHeader.size() - 1), new ArrayList<PaperData>());
            i++;
            publishProgress(3, 100/queryCount + 100/queryCount * i/sql_count);
        }
        header_cursor.close();
        // Stage 3 with 99 marks the end of the tag pass.
        publishProgress(3, 99);
    }

    // recursively walks the folder tree, collecting each folder's path and id
    public void findThemAll(Cursor c, String treeList){
        // The folder's numeric id column serves as the uuid that identifies a collection and its
        // children.
        String columName = "id";

        while (c.moveToNext()){
            String name = c.getString(c.getColumnIndex("name"));
            String uuid = c.getString(c.getColumnIndex(columName));

            // A folder's header is added before its children are walked, so headers come out
            // parent first. For example, folder "A" with child "B" gives "A/" and then "A/B/",
            // each matched by index to its id in collectionHeaderUuid.
            collectionListDataHeader.add(treeList+name+"/");
            collectionHeaderUuid.add(uuid);
            // Child folders are read in the database's own order, with no name filter and no sort.
            Cursor child = refManager.sqldb.rawQuery("SELECT * FROM 'Folders' WHERE parentId=?", new String[]{uuid});
            findThemAll(child, treeList + name + "/");
            child.close();
            collectionListDataChild.put(treeList+name+"/", new ArrayList<SuperPaperData>());
        }
    }
}
