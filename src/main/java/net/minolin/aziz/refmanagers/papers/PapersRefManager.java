/*
 * Serves a reference library whose SQLite database is copied to the device, and fetches that
 * database from a cloud store. The query methods read sqldb, which dbConnect opens read-write.
 * They turn Publication rows into PaperData through PapersDatabaseLoader.parseSQL and fill the
 * lists and child maps held by the author, tag, collection and papers fragments. Most queries
 * branch on activity.getPapersVersion(): PAPERS2 libraries key rows by ROWID and PAPERS3 ones by
 * uuid. Download runs in downloadDatabase (or downloadPapers3): it finds the library in the cloud
 * store, resolves the remote file (for PAPERS3 the newest compressed checkpoint), writes it with
 * tryWritingFile, and finishDBretrieval then unpacks a PAPERS3 archive in place. Sync and change
 * checks go to the PapersSync object made in the constructor.
 */
package net.minolin.aziz.refmanagers.papers;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.DatabaseRetriever;
import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.fragments.AuthorFragment;
import net.minolin.aziz.ui.fragments.CollectionFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.aziz.ui.fragments.TagFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

import org.json.JSONException;

public class PapersRefManager extends RefManager{

    /**
     * Holds the same object as the inherited refSync, typed as PapersSync so its version-specific
     * sync methods can be called without casting.
     */
    PapersSync paperSync;

    public PapersRefManager(MainActivity activity) {
        super(activity);
        // refSync must be assigned before the next line, which casts that same instance into
        // paperSync.
        this.refSync = new PapersSync(this);
        this.paperSync = (PapersSync)refSync;
    }

    /**
     * Only starts a PapersDatabaseLoader over the caller's lists and returns false at once; the
     * lists are filled by that task afterwards, so callers cannot rely on them being populated
     * when this returns.
     */
    @Override
    public boolean loadDB(MainActivity activity, ProgressBar pb, TextView load_status, ArrayList<PaperData> allData,
                             List<String> authorListDataHeader, List<String> authorListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> authorListDataChild,
                             List<String> tagListDataHeader, List<String> tagListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> tagListDataChild,
                             List<String> collectionListDataHeader, ArrayList<String> collectionHeaderUuid, HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild) {

        //We generate the database loader to parse the database
        PapersDatabaseLoader d = new PapersDatabaseLoader(activity, this, pb, load_status, allData,
                authorListDataHeader, authorListDataHeaderFullName, authorListDataChild,
                tagListDataHeader, tagListDataHeaderFullName, tagListDataChild,
                collectionListDataHeader, collectionHeaderUuid, collectionListDataChild);

        // Four empty strings are passed as the task's execute parameters.
        d.execute("","","","");

        return false;
    }

    /**
     * Loads every visible publication whose full_author_string contains fullname as a substring,
     * sorted by title. For example "Li" becomes the pattern "%Li%", so it also matches any longer
     * name containing those letters.
     */
    @Override
    public void loadArticlesByAuthor(String fullname, ArrayList<PaperData> allPapers) {
        // The manuscript, read_status and marked_deleted conditions are the same visibility filter
        // the other publication listing queries here use; fullname is bound as a parameter, not
        // spliced into the SQL.
        Cursor child_cursor = sqldb.rawQuery("SELECT * FROM 'Publication' WHERE full_author_string LIKE ? AND manuscript=0 AND read_status<>3 AND marked_deleted=0 ORDER BY title", new String[]{"%" + fullname + "%"});
        // The caller's list is cleared first, so its contents are replaced rather than appended
        // to.
        allPapers.clear();
        print("onGroupClick() :sqlCount: " + child_cursor.getCount());
        while (child_cursor.moveToNext()) {
            // parseSQL receives the local files folder (app files dir plus folder_name), the
            // numeric value of the library version and the cloud type for each row.
            allPapers.add(PapersDatabaseLoader.parseSQL(activity, sqldb, child_cursor, activity.getAppFilesDir() + "/" +activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType()));
        }
        child_cursor.close();
    }

    /**
     * Fills the author fragment with headers only; child lists start empty and are loaded on
     * demand through loadArticlesByAuthor. An empty query lists every author with
     * publication_count above zero, and a non-empty one adds a case-insensitive substring filter
     * on standard_name.
     */
    @Override
    public void getAllAuthors(AuthorFragment af, String query) {
        af.listDataHeader.clear();
        af.listDataChild.clear();
        af.listDataHeaderFullName.clear();
        String keyword = "";
        String[] queryArgs = null;
        // query is reused: it holds the user's text, then is replaced by an SQL fragment, so the
        // later query.equals("") check still tells whether a filter was added, while keyword keeps
        // the original text for the result banner.
        if (!query.equals("")) {
            keyword = query;
            // Trimming and lowercasing apply only to the bound pattern; for example " Smi "
            // becomes "%smi%" and is compared with lower(standard_name).
            queryArgs = new String[]{"%" + query.trim().toLowerCase() + "%"};
            query = "AND lower(standard_name) LIKE ?";
        }
        //We first get only headers then we get children quickly
        Cursor header_cursor = sqldb.rawQuery("SELECT standard_name, publication_count, fullname FROM 'Author' WHERE publication_count>0 " + query + " ORDER BY standard_name", queryArgs);
        while (header_cursor.moveToNext()) {
            // Header and full-name lists receive one entry per row, so they stay index-aligned
            // even when fullname is null.
            af.listDataHeader.add(header_cursor.getString(header_cursor.getColumnIndex("standard_name")));
            String fullname = header_cursor.getString(header_cursor.getColumnIndex("fullname"));
            af.listDataHeaderFullName.add(fullname);
            // Only authors with a non-null fullname get an empty child list keyed by their display
            // name.
            if (fullname != null)
                af.listDataChild.put(af.listDataHeader.get(af.listDataHeader.size() - 1), new ArrayList<PaperData>());
        }
        header_cursor.close();

        // A search shows a banner with the number of matched authors and marks the activity as in
        // author-search mode; otherwise the banner is closed and the mode cleared.
        if (!query.equals("")) {
            activity.setAuthorSearchState(true);
            af.openSearchResult(header_cursor.getCount(), keyword, activity.getString(R.string.search_type_string_author));
        } else {
            activity.setAuthorSearchState(false);
            af.closeSearchResult();
        }
    }

    /**
     * Same pattern as getAllAuthors for tags, limited to Keyword rows with is_mine=1; a non-empty
     * query becomes a case-insensitive substring match on name.
     */
    @Override
    public void getAllTags(TagFragment tf, String query) {
        tf.listDataHeader.clear();
        tf.listDataChild.clear();
        tf.listDataHeaderFullName.clear();
        String keyword = "";
        String[] queryArgs = null;
        if (!query.equals("")) {
            keyword = query;
            queryArgs = new String[]{"%" + query.trim().toLowerCase() + "%"};
            query = "AND lower(name) LIKE ?";
        }
        //Query database
        Cursor header_cursor = sqldb.rawQuery("SELECT name FROM 'Keyword' WHERE is_mine=1 " + query + " ORDER BY name", queryArgs);
        while (header_cursor.moveToNext()) {
            tf.listDataHeader.add(header_cursor.getString(header_cursor.getColumnIndex("name")));
            // The same name column is read twice, so listDataHeaderFullName mirrors listDataHeader
            // exactly.
            String fullname = header_cursor.getString(header_cursor.getColumnIndex("name"));
            tf.listDataHeaderFullName.add(fullname);
            if (fullname != null)
                tf.listDataChild.put(tf.listDataHeader.get(tf.listDataHeader.size() - 1), new ArrayList<PaperData>());
        }
        header_cursor.close();

        if (!query.equals("")) {
            activity.setTagSearchState(true);
            // The banner label comes from getTagStringID, with its first letter capitalized.
            tf.openSearchResult(header_cursor.getCount(), keyword, Util.capitalizeFirst(activity.getString(this.getTagStringID())));
        } else {
            activity.setTagSearchState(false);
            tf.closeSearchResult();
        }
    }

    /**
     * Loads visible publications carrying the tag by joining Publication to KeywordItem and
     * Keyword. Unlike the author lookup, the tag name must match exactly.
     */
    @Override
    public void loadArticlesByTags(String tagname, ArrayList<PaperData> allPapers) {
        String kuuid, realObjId;
        // Join keys follow the library version: ROWID for PAPERS2, uuid otherwise, for both the
        // keyword side and the publication side.
        if (activity.getPapersVersion() == Version.PAPERS2) kuuid = "k.ROWID";
        else kuuid = "k.uuid";
        if (activity.getPapersVersion() == Version.PAPERS2) realObjId = "p.ROWID";
        else realObjId = "p.uuid";

        // Only these two fixed column names are concatenated into the SQL; the tag name is bound
        // as a parameter.
        Cursor child_cursor = sqldb.rawQuery("SELECT p.* FROM 'Publication' p "
                + " INNER JOIN KeywordItem ki "
                + " ON ki.object_id=" + realObjId
                + " INNER JOIN Keyword k "
                + " ON ki.keyword_id=" + kuuid
                + " WHERE p.manuscript=0 AND p.read_status<>3 AND p.marked_deleted=0 "
                + " AND k.name = ? ORDER BY p.title", new String[]{tagname});

        allPapers.clear();
        print("onGroupClick() :sqlCount: " + child_cursor.getCount());
        while (child_cursor.moveToNext()) {
            allPapers.add(PapersDatabaseLoader.parseSQL(activity, sqldb, child_cursor, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType()));
        }
        child_cursor.close();
    }

    /**
     * Builds the collection tree below the root collection named COLLECTIONS. Top-level entries
     * must be editable and, when searching, match the name filter; findThemAll then adds every
     * descendant as a path-style header.
     */
    @Override
    public void getAllCollections(CollectionFragment cf, String query) {
        cf.listDataHeader.clear();
        cf.listDataChild.clear();
        cf.headerUuid.clear();
        String keyword = "";
        String likeArg = null;
        if (!query.equals("")) {
            keyword = query;
            likeArg = "%" + query.trim().toLowerCase() + "%";
            query = "AND lower(name) LIKE ?";
        }

        //We get the COLLECTION uuid (ROOT)
        Cursor precursor = sqldb.rawQuery("SELECT * FROM 'Collection' WHERE name='COLLECTIONS'", null);
        precursor.moveToNext();

        String columName, preId;
        if (activity.getPapersVersion() == Version.PAPERS2) columName = "ROWID";
        else columName = "uuid";

        preId = precursor.getString(precursor.getColumnIndex(columName));
        precursor.close();

        // The argument array has as many entries as the query has placeholders: only the parent
        // key, or the parent key plus the LIKE pattern when a search text was given.
        String[] childrenArgs = likeArg != null ? new String[]{preId, likeArg} : new String[]{preId};
        // Top-level collections are ordered by type, then by case-insensitive name.
        Cursor children = sqldb.rawQuery("SELECT * FROM 'Collection' WHERE editable=1 AND parent=? " + query + " ORDER BY type, LOWER(name)", childrenArgs);

        // An empty prefix makes top-level headers plain "name/".
        findThemAll(cf, children, "");
        children.close();
        if (!query.equals("")) {
            activity.setCollectionSearchState(true);
            // The reported count is the number of top-level matches only; nested collections added
            // by findThemAll are not counted.
            cf.openSearchResult(children.getCount(), keyword, Util.capitalizeFirst(activity.getString(this.getCollectionStringID())));
        } else {
            activity.setCollectionSearchState(false);
            cf.closeSearchResult();
        }
    }

    /**
     * Walks the collection tree depth-first. Each row adds header prefix+name+"/" and its key to
     * headerUuid at the same index, recurses into its children with the longer prefix, then
     * registers an empty child list under that header. For example, "Thesis" containing "Drafts"
     * yields headers "Thesis/" then "Thesis/Drafts/".
     */
    public void findThemAll(CollectionFragment cf, Cursor c, String treeList) {
        String columName;
        if (activity.getPapersVersion() == Version.PAPERS2) columName = "ROWID";
        else columName = "uuid";

        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));
            String uuid = c.getString(c.getColumnIndex(columName));
            // Header and key are added before recursing, so a parent always comes before its
            // descendants and both lists stay index-aligned.
            cf.listDataHeader.add(treeList + name + "/");
            cf.headerUuid.add(uuid);

            // Child queries have no editable or name filter, so a search narrows only the top
            // level and every descendant of a match is listed.
            Cursor child = sqldb.rawQuery("SELECT * FROM Collection WHERE parent=?", new String[]{uuid});
            findThemAll(cf, child, treeList + name + "/");
            child.close();
            // Keying the map by the full path keeps collections with the same name under different
            // parents apart.
            cf.listDataChild.put(treeList + name + "/", new ArrayList<SuperPaperData>());
        }
    }

    /**
     * Builds the entries shown inside one collection: a folder-type SuperPaperData (flag true)
     * listing the sub-collections by name and key, and one paper-type SuperPaperData (flag false)
     * per visible publication. The paper list is stored in cf.listDataChild under name.
     */
    @Override
    public void addChildToCollection(CollectionFragment cf, String name, String uuid) {
        ArrayList<SuperPaperData> listTitle = new ArrayList<SuperPaperData>();
        String requete;
        // The key column follows the library version, ROWID for PAPERS2 and uuid otherwise; it is
        // used both to read sub-collection keys and to look up publications.
        if (activity.getPapersVersion() == Version.PAPERS2) requete = "ROWID";
        else requete = "uuid";

        //First we process sub collections
        SuperPaperData spd = new SuperPaperData(cf, cf.inflater, activity, cloudManager, true);
        spd.name = name;
        spd.uuid = uuid;

        Cursor child = sqldb.rawQuery("SELECT * FROM Collection WHERE parent=?", new String[]{uuid});
        while (child.moveToNext()) {
            spd.addView(child.getString(child.getColumnIndex("name")), child.getString(child.getColumnIndex(requete)));
            Log.v("addChild", child.getString(child.getColumnIndex("name")));
        }
        child.close();

        //Now we process sub documents
        Cursor child_cursor = sqldb.rawQuery("SELECT object_id FROM 'CollectionItem' WHERE collection =?", new String[]{uuid});
        while (child_cursor.moveToNext()) {
            // One query runs per item, so the list follows CollectionItem row order; ORDER BY
            // title only orders rows within a single lookup.
            Cursor publi = sqldb.rawQuery("SELECT * FROM 'Publication' WHERE " + requete + "=? AND manuscript=0 AND read_status<>3 AND marked_deleted=0 ORDER BY title", new String[]{child_cursor.getString(0)});
            while (publi.moveToNext()) {
                SuperPaperData paper = new SuperPaperData(cf, cf.inflater, activity, cloudManager, false);
                paper.pd = PapersDatabaseLoader.parseSQL(activity, sqldb, publi, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType());
                listTitle.add(paper);
            }
            publi.close();
        }
        child_cursor.close();
        // put replaces any list already stored under this name.
        cf.listDataChild.put(name, listTitle);
    }

    /**
     * Fills the papers fragment. With a query, the filter column follows pf.searchType and a
     * banner row (searchText) is put first in the list. The matches are counted, then loaded
     * newest imported first, optionally with Altmetric scores.
     */
    @Override
    public void getAllPapers(PapersFragment pf, String query) {
        pf.allPapers.clear();
        String keyword = "";
        String searchTypeString="Titles";
        String[] queryArgs = null;
        // searchText is recreated on every call; it joins the list only when searching, but its
        // text is set further down in both cases.
        pf.searchText = new PaperData();
        if (!query.equals("")) {
            keyword = query;
            String searchColumn, journalQuery="";
            // Each search button maps to one Publication column; any other id falls back to title.
            switch (pf.searchType) {
                case R.id.button_searchtitle:
                    searchColumn = "title";
                    searchTypeString =activity.getString(R.string.search_type_string_title);
                    break;
                case R.id.button_searchauthors:
                    searchColumn = "full_author_string";
                    searchTypeString =activity.getString(R.string.search_type_string_author);
                    break;
                case R.id.button_searchyears:
                    searchColumn = "author_year_string";
                    searchTypeString =activity.getString(R.string.search_type_string_year);
                    break;
                case R.id.button_searchtag:
                    searchColumn = "keyword_string";
                    searchTypeString =Util.capitalizeFirst(getString(this.getTagStringID()));
                    break;
                // Journal search takes two steps: find Publication rows whose title contains the
                // text, then keep papers whose bundle equals one of their uuids.
                case R.id.button_searchjournal:
                    searchColumn="bundle";
                    searchTypeString =activity.getString(R.string.search_type_string_journal);
                    //We first  select all bundle uuid for a certain journal
                    Cursor journalCursor= sqldb.rawQuery("SELECT uuid, title FROM 'Publication' WHERE title LIKE ?", new String[]{"%" + query + "%"});
                    int journalCount=journalCursor.getCount();
                    if(journalCount>0) {
                        journalQuery="AND (";
                        int i = 0;
                        while (journalCursor.moveToNext()) {
                            // With two matching titles whose uuids are A and B, the loop builds
                            // "AND (bundle='A' OR bundle='B')": " OR " goes between entries and
                            // ")" closes after the last.
                            journalQuery+="bundle='"+journalCursor.getString(0)+"'";
                            i++;
                            if(i<journalCursor.getCount()){
                                journalQuery+=" OR ";
                            } else {
                                journalQuery += ")";
                            }
                            print("Found journal: "+journalCursor.getString(1));
                        }
                    } else {
                        // When no title matches, a fixed bundle comparison is used so the query
                        // still carries a bundle condition.
                        journalQuery="AND bundle='Bonjour'";
                    }
                    journalCursor.close();
                    break;
                default:
                    searchColumn = "title";
                    searchTypeString =activity.getString(R.string.search_type_string_title);
                    break;
            }
            // The journal fragment has its values written inline, so queryArgs stays null; every
            // other column uses one bound "%text%" pattern, lowercased and compared with
            // lower(column).
            if(searchColumn.equals("bundle")) query=journalQuery;
            else {
                queryArgs = new String[]{"%" + query.trim().toLowerCase() + "%"};
                query = "AND lower(" + searchColumn + ") LIKE ?";
            }

            // The banner row goes in before any paper, so it sits at index 0; this method only
            // ever sets searchDisplay to true.
            pf.allPapers.add(pf.searchText);
            pf.searchDisplay= true;
        }
        print(query);

        // The count uses the same WHERE clause and arguments as the list query, so totalSQLCount
        // equals the number of papers loaded below.
        Cursor countCursor = sqldb.rawQuery("SELECT COUNT(*) FROM 'Publication' WHERE (type>=0 OR type=-1000) AND read_status<>3 AND marked_deleted=0 AND manuscript=0 " + query, queryArgs);
        countCursor.moveToNext();
        pf.totalSQLCount = countCursor.getInt(0);


        // Banner text: a completion title, "found N article(s)", and a line naming the keyword and
        // the search type.
        pf.searchText.setAll(activity.getString(R.string.search_result_completed), activity.getString(R.string.search_result_found)+" "+pf.totalSQLCount+" "+getString(R.string.search_result_article), null, getString(R.string.search_result_forsearchquery)+" "+keyword+", "+getString(R.string.search_result_in)+" "+searchTypeString, null,null, null,true,false,null,null);
        print("Results for query \""+query+"\":\n  ---- totalSQLCount: "+pf.totalSQLCount);
            countCursor.close();

        // type>=0 OR type=-1000 selects the publication types listed; rows are ordered by
        // imported_date, most recent first.
        Cursor c = sqldb.rawQuery("SELECT * FROM 'Publication' WHERE (type>=0 OR type=-1000) AND read_status<>3 AND marked_deleted=0 AND manuscript=0 " + query + " ORDER BY imported_date DESC", queryArgs);
        while (c.moveToNext()) {
            PaperData pd = PapersDatabaseLoader.parseSQL(activity, sqldb, c, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType());
            // The Altmetric lookup runs only when sorting by Altmetric, the option is shown, the
            // connection is fast and the DOI is non-empty.
            if (activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked() && Connectivity.isConnectedFast(activity) && pd.doi!=null && !pd.doi.equals("")) {
                pd.altmetric_json = Util.getJSONAsync("http://api.altmetric.com/v1/doi/" + pd.doi + "?key=YOUR_ALTMETRIC_API_KEY", pd);
                if(pd.altmetric_json!=null) {
                    try {
                        // The score is read as a double and narrowed to float; a missing or
                        // non-numeric score only logs, leaving altmetric_score unchanged.
                        pd.altmetric_score = (float) pd.altmetric_json.getDouble("score");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            pf.allPapers.add(pd);
        }
        c.close();
    }

    /**
     * Ignores query; loading is handed to a PapersArticleLoaderAsync on AsyncTask's thread pool,
     * so it can run alongside other tasks instead of waiting on the default serial executor.
     */
    @Override
    public void getAllPapersTest(PapersFragment papersFragment, String query) {
        //In this method, we load papers from the db paper-by-paper
        papersFragment.paperRetriever =new PapersArticleLoaderAsync(activity, papersFragment, this, papersFragment.allPapers);
        papersFragment.paperRetriever.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same work as addChildToCollection for a nested entry. The new entries take trueParent,
     * inflater and context from the given SuperPaperData, the sub-collection entry goes first, and
     * the list is stored in that entry's own listDataChild under header.
     */
    @Override
    public void addChildToSuperPaperData(SuperPaperData superPaperData, String header, String uuid) {
        ArrayList<SuperPaperData> listTitle = new ArrayList<SuperPaperData>();
        String requete;
        if (activity.getPapersVersion() == Version.PAPERS2) requete = "ROWID";
        else requete = "uuid";

        //First we process sub collections
        SuperPaperData spd = new SuperPaperData(superPaperData.trueParent, superPaperData.inflater, superPaperData.context, cloudManager, true);
        spd.name = header;
        spd.uuid = uuid;

        Cursor child = sqldb.rawQuery("SELECT * FROM Collection WHERE parent=?", new String[]{uuid});
        while (child.moveToNext()) {
            spd.addView(child.getString(child.getColumnIndex("name")), child.getString(child.getColumnIndex(requete)));
            Log.v("addChild", child.getString(child.getColumnIndex("name")));
        }
        child.close();
        // The folder entry is added before the papers, so it is always index 0 of the list.
        listTitle.add(spd);
        //Now we process sub documents
        Cursor child_cursor = sqldb.rawQuery("SELECT object_id FROM 'CollectionItem' WHERE collection =?", new String[]{uuid});
        while (child_cursor.moveToNext()) {
            Cursor publi = sqldb.rawQuery("SELECT * FROM 'Publication' WHERE " + requete + "=? AND manuscript=0 AND read_status<>3 AND marked_deleted=0 ORDER BY title", new String[]{child_cursor.getString(0)});
            while (publi.moveToNext()) {
                SuperPaperData paper = new SuperPaperData(superPaperData.trueParent, superPaperData.inflater, superPaperData.context, cloudManager, false);
                paper.pd = PapersDatabaseLoader.parseSQL(activity, sqldb, publi, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType());
                listTitle.add(paper);
            }
            publi.close();
        }
        child_cursor.close();
        superPaperData.listDataChild.put(header, listTitle);
    }

    /**
     * openDB's table list is stored on refSync; an empty list means there is nothing to sync, so
     * only the wait popup is dismissed.
     */
    @Override
    public void startSync(SyncFragment sf, View v){
        paperSync.setSyncFragment(sf);
        refSync.tableList=paperSync.openDB();
        if(refSync.tableList.size()>0) {
            // PAPERS2 downloads the newer database and PAPERS3 merges the newer patches. Any other
            // version returns without syncing and without dismissing the wait popup.
            switch (activity.getPapersVersion()){
                case PAPERS2:
                    paperSync.startSyncPapers2(v.getRootView());
                    break;
                case PAPERS3:
                    paperSync.startSyncPapers3(v.getRootView());
                    break;
                default:
                    return;
            }
        } else {
            activity.dismissWaitPopup();
        }
    }

    /**
     * PAPERS3 change checks get the sync's current cursor and null; versions other than the two
     * listed do nothing.
     */
    @Override
    public void checkChanges(SyncFragment sf, View v) {
        refSync.setSyncFragment(sf);
        switch(activity.getPapersVersion()){
            case PAPERS2:
                paperSync.checkChangesPapers2(v.getRootView());
                break;
            case PAPERS3:
                paperSync.checkChangesPapers3(v.getRootView(), refSync.cursor, null);
                break;
        }
    }

    /**
     * Opens the downloaded copy at the database path plus the local name. On failure it logs and
     * alerts, and sqldb keeps its previous value.
     */
    @Override
    public void dbConnect() {

        try {
            sqldb = SQLiteDatabase.openDatabase(Util.getDatabasePath(activity) + "/" + Util.getString(activity, R.string.database_localname, R.string.folder_name), null, SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            activity.print("Unable to load the database: " + e.toString());
            activity.alert(activity.getString(R.string.alert_error)+" "+e.toString());
        }
    }

    @Override
    public Type getType() {
        return Type.PAPERS;
    }

    /**
     * All versions go through downloadDatabase; downloadPapers3 is not used here.
     */
    @Override
    public boolean retrieveDB(DatabaseRetriever dr, @Nullable CloudFile file) {
        return downloadDatabase(dr, file);
    }

    @Override
    public boolean showSyncAlertDialog(){
        return true;
    }

    /**
     * A PAPERS2 download is used as written. A PAPERS3 download is a zip: it is unpacked in
     * appPath, the archive at dest_name is deleted, and the file at dest_name + "_unzipped" is
     * renamed into its place, so later opens find a plain database at the same name.
     */
    @Override
    public boolean finishDBretrieval(String appPath, String dest_name) {
        switch (activity.getPapersVersion()) {
            case PAPERS2:
                break;
            case PAPERS3:
                print(appPath + "/" + Util.getString(activity, R.string.database_localname, R.string.folder_name));

                // A failed unpack returns false; the unknown-version branch also returns false.
                if (Util.unpackZip(appPath + "/", Util.getString(activity, R.string.database_localname, R.string.folder_name))) {
                    File unzipped = new File(dest_name + "_unzipped");
                    File archive = new File(dest_name);
                    if (archive.exists()) {
                        Log.v("NEW PAPERS", "deleted file");
                        archive.delete();
                    }
                    if (unzipped.exists()) unzipped.renameTo(new File(dest_name));
                    else Log.v("NEW PAPERS", "file does not exists!!!");
                    Log.v("NEW PAPERS", dest_name + "\n" + unzipped.getAbsolutePath());
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The PDF path is the library path and the stored relative path joined with "/".
     */
    @Override
    public String pdfLocation(String dbPath, String filepath) {
        return dbPath+"/"+filepath;

    }

    /**
     * Serves both Papers versions. The version picks the package name to
     * search for and how the remote file path is resolved. Returns true only when a database file
     * was written.
     */
    public boolean downloadDatabase(DatabaseRetriever dr, @Nullable CloudFile file) {
        // httpStatus is the return value; dbFound only decides which error message is set.
        boolean dbFound = false;
        boolean httpStatus = false;
        switch (activity.getPapersVersion()) {
            case PAPERS2:
                dr.libraryPackageName=getString(R.string.library_package_name_papers2);
                break;
            case PAPERS3:
                dr.libraryPackageName=getString(R.string.library_package_name_papers3);
                break;
            default:
                dr.errorMsg=getString(R.string.alert_version_undefined);
                dr.cancel(true);
                return false;
        }

        // If not signed in, sign-in is started and the method returns false without setting an
        // error message, so the retrieval has to be run again afterwards.
        if (cloudManager.signInStatus!= CloudManager.SignInStatus.SIGNED_IN){
            cloudManager.signIn();
        } else  {
            try {
                String dbPath;
                String filepath;

                print("libraryPackageName: "+dr.libraryPackageName);

                if (file == null) {
                    print("Papers: Automatic database retrieval");

                    // Every cloud file matching the library package name is a candidate; they are
                    // tried in the order returned.
                    List<CloudFile> paperFolder = cloudManager.searchFile(dr.libraryPackageName);
                    print("Nombre de fichiers trouvés: "+paperFolder.size());
                    if (paperFolder.size() > 0) {
                        //We try to download all databases found
                        for(int j=0; j<paperFolder.size(); j++){
                            print(paperFolder.get(j).filename);
                            print(paperFolder.get(j).parentPath);
                            print(paperFolder.get(j).path);
                            String parentPath= cloudManager.getRootPath(paperFolder.get(j));
                            // The library path is the parent of the root path plus the candidate's
                            // fileName(); for example a root path "a/b/c" gives "a/b/" followed by
                            // fileName().
                            if(parentPath.lastIndexOf("/")>=0) {
                                dbPath = parentPath.substring(0, parentPath.lastIndexOf("/"))+"/"+
                                        paperFolder.get(j).fileName();//this is to get the library file
                            } else {
                                dbPath = parentPath+"/"+
                                        paperFolder.get(j).fileName();//this is to get the library file
                            }
                            print("resultDB: " + dbPath);

                            //Now get the path of the file to download
                            switch (activity.getPapersVersion()){
                                case PAPERS2:
                                    filepath = cloudManager.getDBFilePath(dbPath, getString(R.string.database_remotename), paperFolder.get(j).path);
                                    break;
                                case PAPERS3:
                                    filepath = checkFoldersAndGetPath(dbPath, dr);
                                    break;
                                default:
                                    dr.errorMsg=getString(R.string.alert_version_undefined);
                                    dr.cancel(true);
                                    return false;
                            }

                            print("Filepath to download " + filepath);
                            print("path value " + paperFolder.get(j).path);
                            // tryWritingFile also saves dbPath as Library_fullpath, so the last
                            // candidate tried is stored even when every attempt fails.
                            boolean[] outcome = tryWritingFile(dbPath, filepath, dr);
                            dbFound = outcome[0];
                            httpStatus = outcome[1];
                            // Stops at the first candidate that downloads and closes cleanly;
                            // otherwise the last candidate's result is kept.
                            if (dbFound && httpStatus) break; //Finish the loop if file found
                        }
                        // errorType 2 means candidates were found but none could be written;
                        // errorType 1 below means the search found nothing.
                        if (!dbFound) {
                            dr.errorMsg=getString(R.string.alert_nodatabase) + " errorType:2";
                            dr.cancel(true);
                            return false;
                        }
                    } else {
                        dr.errorMsg=getString(R.string.alert_nodatabase)+ " errorType:1";
                        dr.cancel(true);
                        httpStatus = false;
                    }

                } else {
                    //Here the manual option got called
                    print("Papers: Manual Database retrieval");
                    // In manual mode the chosen file gives the paths directly. For PAPERS2 the
                    // directory is its parentPath() or root path, and the remote file is the file
                    // itself. For PAPERS3 the chosen item is the library folder and the checkpoint
                    // path is resolved per cloud type.
                    switch (activity.getPapersVersion()){
                        case PAPERS2:
                            if(file.parentPath()!=null) dbPath=file.parentPath();
                            else dbPath=cloudManager.getRootPath(file);
                            filepath = file.path;
                            break;
                        case PAPERS3:
                            dbPath=file.path;
                            switch (cloudManager.type) {
                                case GOOGLEDRIVE:
                                    // Google Drive resolves the folder through getDBFilePath;
                                    // OneDrive joins parentPath and filename as they are; other
                                    // cloud types use the chosen path.
                                    filepath = checkFoldersAndGetPath(cloudManager.getDBFilePath(file.parentPath, file.filename, file.path), dr);
                                    break;
                                case ONEDRIVE:
                                    filepath = checkFoldersAndGetPath(file.parentPath+file.filename, dr);
                                    break;
                                default:
                                    filepath = checkFoldersAndGetPath(dbPath, dr);
                                    break;
                            }
                            break;
                        default:
                            dr.errorMsg=getString(R.string.alert_version_undefined);
                            dr.cancel(true);
                            return false;
                    }
                    boolean[] outcome = tryWritingFile(dbPath, filepath, dr);
                    dbFound = outcome[0];
                    httpStatus = outcome[1];
                    if(!dbFound) {
                        dr.errorMsg=getString(R.string.alert_nodatabase);
                        dr.cancel(true);
                        httpStatus=false;
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                activity.startActivityForResult(e.getIntent(), 2);
                dr.errorMsg=getString(R.string.alert_need_googledrive_auth);
                dr.cancel(true);
                httpStatus = false;

            } catch (Exception e) {
                dr.errorMsg=getString(R.string.alert_databaseerror);
                e.printStackTrace();
                dr.cancel(true);
                httpStatus = false;
            }
        }

        return httpStatus;
    }

    /**
     * Downloads filepath to the local database file and returns {dbFound, httpStatus}. Both are
     * true only when the output stream opened, downloadFile returned without throwing and the
     * stream closed cleanly; otherwise both stay false.
     */
    public boolean[] tryWritingFile(String dbPath, String filepath, DatabaseRetriever dr){
        boolean dbFound=false, httpStatus=false;

        //Save new library fullpath as options
        SharedPreferences.Editor editor = settings.edit();
        // The library path is saved before the download, whatever its outcome.
        editor.putString("Library_fullpath", dbPath);
        editor.apply();

        print("tryWritingFile:dbPath: " + dbPath);
        print("tryWritingFile:filepath: " + filepath);


        //Download and write the file on the file system
        String appPath = Util.getDatabasePath(activity);
        String dest_name = appPath + "/" + Util.getString(activity, R.string.database_localname, R.string.folder_name);
        FileOutputStream outputStream = null;
        File dest = new File(dest_name);

        // The previous local copy is removed first; together with the deletions on failure, this
        // leaves no database file at dest_name after a failed download.
        if (dest.exists()) {
            dest.delete();
        }

        //Ensure path if writing file for the first time
        File path = new File(appPath);

        // After the deletion above dest normally no longer exists, so the download block runs.
        if (!dest.exists() || activity.syncSkipped()) {

            // Creates the database directory on first use.
            if (!path.exists()) path.mkdirs();

            if (!dest.exists()) {
                try {
                    dest.createNewFile();
                } catch (IOException e) {
                    dr.errorMsg=e.toString();
                    dr.cancel(true);
                    Log.v("yoyo", "Hard time creating new file!!!!" + e.toString());
                    return new boolean[]{dbFound, httpStatus};
                }
            }

            try {
                outputStream = new FileOutputStream(dest);
                // Records the time of this download attempt on the retriever before the transfer
                // starts.
                dr.referenceDateAttempts = Util.getTimeStamp();
                cloudManager.downloadFile(filepath, outputStream);
            } catch (Exception e) {
                Log.v("yoyo", "problem: " + e.toString());
                e.printStackTrace();
                // The stream is closed and nulled here so the finally block reports failure
                // instead of success.
                try { outputStream.close(); } catch (Exception closing) { }
                outputStream = null;
                if (dest.exists()) {
                    dest.delete();
                }
            } finally {
                // Success is only declared once the close completes; a failed close deletes the
                // partial file.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        Log.v("yoyo", "file closed");
                        dbFound = true;
                        httpStatus = true;
                    } catch (IOException e) {
                        Log.v("yoyo", "other problem" + e.toString());
                        if (dest.exists()) {
                            dest.delete();
                        }
                        httpStatus = false;
                    }
                } else {
                    print("outputStream==null");
                    httpStatus = false;
                }
            }
        }
        return new boolean[]{dbFound, httpStatus};
    }

    /**
     * Resolves the file to download for a PAPERS3 library. If dbPath/Patches/ has a self entry its
     * name is stored in dr.patchFolder. From dbPath/CompressedCheckpoints/ the most recently
     * modified file is chosen and its path returned after the timestamp is stored on dr. Any
     * exception, or an empty checkpoint folder, gives null.
     */
    public String checkFoldersAndGetPath(String dbPath, DatabaseRetriever dr){
        String filepath;
        print("CheckFolders for DBPath: "+dbPath);
        try {
            //First search patches
            print("Looking for patches");
            CloudFolder patchFolder =cloudManager.getFolderInfo(dbPath+"/Patches/");
            if(patchFolder!=null && patchFolder.self!=null) dr.patchFolder=patchFolder.self.filename;

            print("Looking for checkpoints");
                //We look into compressed files
                CloudFolder folders = cloudManager.getFolderInfo(dbPath + "/CompressedCheckpoints/");
                print("taille de Compressed: "+folders.fileList.size());
                if (folders != null && folders.fileList.size() > 0) {
                    CloudFile reference = folders.fileList.get(0);
                    int bestIndex = -1;
                    // Starts from the first file; since after() is strict, ties keep the earlier
                    // one. With modified times 100, 300, 200 the result is index 1.
                    Date referenceDate = new Date(reference.modified);
                    bestIndex = 0;
                    //Keep the most recently modified checkpoint
                    for (int i = 1; i < folders.fileList.size(); i++) {
                        CloudFile f = folders.fileList.get(i);
                        if (new Date(f.modified).after(referenceDate)) {
                            referenceDate = (Date) (new Date(f.modified).clone());
                            bestIndex = i;
                        }
                    }


                        if (bestIndex > -1) {
                            filepath = folders.fileList.get(bestIndex).path;
                            //Get timestamp of checkpoint
                            long refDate;
                            try {
                                // The timestamp is the text after the first '-' in the path; for
                                // example a path ending "cp-42" gives 42.
                                refDate =  Long.parseLong(filepath.substring(filepath.indexOf("-") + 1, filepath.length()));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the path does not parse, for instance because an earlier '-'
                                // appears in it, the same rule is applied to the file name; a
                                // failure there is caught by the outer handler and the method
                                // returns null.
                                String itemIDFullCompressedFile = folders.fileList.get(bestIndex).filename;
                                refDate = Long.parseLong(itemIDFullCompressedFile.substring(itemIDFullCompressedFile.indexOf("-") + 1, itemIDFullCompressedFile.length()));
                            }
                            dr.referenceDateAttempts = Long.toString(refDate);

                            return filepath;
                        }
                }

        } catch (Exception e) {e.printStackTrace();}

        return null;
    }

    /**
     * PAPERS3-only variant of downloadDatabase: candidates are found with the PAPERS3 package name
     * and always resolved through checkFoldersAndGetPath. A manual choice uses file.path directly,
     * whatever the cloud type. Errors and return value follow the same rules.
     */
    public boolean downloadPapers3(DatabaseRetriever dr, @Nullable CloudFile file) {
        String filepath, dbPath;
        boolean dbFound = false;
        boolean httpStatus = false;
        print("downloadPapers3 started");
        if (cloudManager.signInStatus!= CloudManager.SignInStatus.SIGNED_IN) {
            cloudManager.signIn();
        } else  {

            try {

                if (file == null) {
                    print("Papers3: Automated Database retrieval");

                    //Try to fetch database automatically
                    //First get all files holding a database in the requested folder
                    List<CloudFile> paperFolder = cloudManager.searchFile(getString(R.string.library_package_name_papers3));

                    // An empty search result gives errorType 1; candidates that all fail give
                    // errorType 2 below.
                    if (paperFolder.size() > 0) {
                        //We try to download all databases found
                        for(int j=0; j<paperFolder.size(); j++){
                            String parentPath= cloudManager.getRootPath(paperFolder.get(j));
                            if(parentPath.lastIndexOf("/")>=0) {
                                dbPath = parentPath.substring(0, parentPath.lastIndexOf("/"))+"/"+
                                        paperFolder.get(j).fileName();//this is to get the .papers3 file
                            } else {
                                dbPath = parentPath+"/"+
                                        paperFolder.get(j).fileName();//this is to get the .papers3 file
                            }
                            print("resultDB: " + dbPath +" "+ paperFolder.size());
                            filepath = checkFoldersAndGetPath(dbPath, dr);
                            boolean[] outcome = tryWritingFile(dbPath, filepath, dr);
                            dbFound = outcome[0];
                            httpStatus = outcome[1];
                            if (dbFound && httpStatus) break; //Finish the loop if file found
                        }
                        if (!dbFound) {
                            dr.errorMsg=getString(R.string.alert_nodatabase) + " errorType:2";
                            dr.cancel(true);
                            return false;
                        }
                    } else {
                        dr.errorMsg=getString(R.string.alert_nodatabase)+ " errorType:1";
                        dr.cancel(true);
                        httpStatus = false;
                    }
                } else {
                    //Here the manual option got called
                    print("Papers3: Manual Database retrieval");
                    // The chosen item's path is treated as the library folder holding Patches/ and
                    // CompressedCheckpoints/.
                    dbPath=file.path;
                    print("dbPath: "+dbPath);
                    filepath = checkFoldersAndGetPath(dbPath, dr);

                    boolean[] outcome = tryWritingFile(dbPath, filepath, dr);
                    dbFound = outcome[0];
                    httpStatus = outcome[1];
                    if(!dbFound) {
                        dr.errorMsg=getString(R.string.alert_nodatabase);
                        dr.cancel(true);
                        httpStatus=false;
                    }
                }
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                activity.startActivityForResult(e.getIntent(), 2);
                dr.errorMsg=getString(R.string.alert_need_googledrive_auth);
                dr.cancel(true);
                httpStatus = false;

            } catch (Exception e) {
                dr.errorMsg=getString(R.string.alert_databaseerror);
                dr.cancel(true);
                e.printStackTrace();
                httpStatus = false;
            }
        }

        return httpStatus;
    }

    /**
     * Label used for collection search banners in getAllCollections.
     */
    @Override
    public int getCollectionStringID() {
        return R.string.collection_name;
    }

    /**
     * Label used for tag search banners in getAllTags and for the tag search type in getAllPapers.
     */
    @Override
    public int getTagStringID() {
        return R.string.tag_name_papers;
    }

}
