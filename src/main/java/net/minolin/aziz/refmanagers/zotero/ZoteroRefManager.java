/*
 * Reads a Zotero SQLite library that has been copied to the device and turns its rows into the
 * app's paper, author, tag and collection lists. downloadDatabase and tryWritingFile fetch the
 * library from the user's cloud storage into a local path. dbConnect then opens that same path
 * into the shared sqldb handle, which the query methods read. List builders fill the headers and
 * child maps owned by the fragments, and a search keyword narrows the SQL with a case-insensitive
 * LIKE. Sync work goes to one ZoteroSync instance held as both refSync and zoteroSync, and several
 * queries fall back to an older table layout when SQLite throws.
 */
package net.minolin.aziz.refmanagers.zotero;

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
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.DatabaseRetriever;
import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zotero implementation of RefManager; the other methods here query the sqldb handle that
 * dbConnect opens.
 */
public class ZoteroRefManager extends RefManager {

    /**
     * Same object as refSync, assigned in the constructor, typed as ZoteroSync so that openDB,
     * startSync and checkChanges can be called without a cast.
     */
    ZoteroSync zoteroSync;
    @Override
    public Type getType() {
        return Type.ZOTERO;
    }

    @Override
    public void startSync(SyncFragment sf, View v) {
        // The fragment must be attached before openDB and startSync run, because the sync reports
        // progress through it.
        zoteroSync.setSyncFragment(sf);
        // openDB returns the library's table list, which is kept on refSync; an empty list means
        // there is nothing to sync.
        refSync.tableList = zoteroSync.openDB();
        if (refSync.tableList.size() > 0){
            zoteroSync.startSync(v.getRootView());
        } else {
            // With no tables the sync never starts, so the wait popup opened by the caller is
            // closed here instead.
            activity.dismissWaitPopup();
        }
    }

    @Override
    public void checkChanges(SyncFragment sf, View v) {
        // refSync and zoteroSync are the same object, so setting the fragment on either is seen by
        // checkChanges.
        refSync.setSyncFragment(sf);
        zoteroSync.checkChanges(v.getRootView());
    }

    public ZoteroRefManager(MainActivity mainActivity) {
        super(mainActivity);
        // The sync object receives this manager so it can reach the same activity and database.
        refSync = new ZoteroSync(this);
        zoteroSync = (ZoteroSync)refSync;
    }

    @Override
    public boolean loadDB(MainActivity activity, ProgressBar pb, TextView load_status, ArrayList<PaperData> allPapers, List<String> authorListDataHeader, List<String> authorListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> authorListDataChild, List<String> tagListDataHeader, List<String> tagListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> tagListDataChild, List<String> collectionListDataHeader, ArrayList<String> collectionListHeaderUuid, HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild) {
        // Loading runs on a background AsyncTask that fills the passed-in lists and maps itself;
        // the four empty strings are just the execute arguments.
        new ZoteroDatabaseLoader(activity, this, pb,load_status,allPapers,authorListDataHeader,authorListDataHeaderFullName,authorListDataChild,
                tagListDataHeader,tagListDataHeaderFullName,tagListDataChild,collectionListDataHeader,collectionListHeaderUuid,collectionListDataChild)
                .execute("","","","");
        // Returns false right away because the results arrive later through the loader, not
        // through this return value.
        return false;
    }

    @Override
    public void loadArticlesByAuthor(String author, ArrayList<PaperData> allPapers) {
        // The author header has the form "Last, First" (see getAllAuthors), so "Curie, Marie"
        // splits into lastName "Curie" and firstName "Marie"; a name with no comma keeps an empty
        // first name.
        String[] splitAuthor = author.split(",");
        String firstName = "";
        String lastName = splitAuthor[0];
        if (splitAuthor.length>1){
            firstName = splitAuthor[1].trim();
        }
        Cursor creator;
        // The first query reads the name columns straight from creators; if SQLite throws because
        // that layout keeps the names in creatorData, the catch repeats the lookup through a join
        // on creatorDataID.
        try {
            creator = sqldb.rawQuery("SELECT creatorID FROM 'creators' WHERE lastName LIKE ? AND firstName LIKE ?",
                    new String[]{"%" + lastName + "%", "%" + firstName + "%"});
        } catch (Exception e) {
            creator = sqldb.rawQuery("SELECT creatorID FROM 'creators' cr INNER JOIN 'creatorData' cD ON cr.creatorDataID=cD.creatorDataID WHERE cD.lastName LIKE ? AND cD.firstName LIKE ?",
                    new String[]{"%" + lastName + "%", "%" + firstName + "%"});
        }
        // When the split name matches nobody, the whole header string is retried as a last name.
        // The empty first name becomes the pattern "%%", which matches any first name.
        if (creator.getCount() <= 0){
            lastName = author;
            firstName = "";
            try {
                creator = sqldb.rawQuery("SELECT creatorID FROM 'creators' WHERE lastName LIKE ? AND firstName LIKE ?",
                        new String[]{"%" + lastName + "%", "%" + firstName + "%"});
            } catch (Exception e) {
                creator = sqldb.rawQuery("SELECT creatorID FROM 'creators' cr INNER JOIN 'creatorData' cD ON cr.creatorDataID=cD.creatorDataID WHERE cD.lastName LIKE ? AND cD.firstName LIKE ?",
                        new String[]{"%" + lastName + "%", "%" + firstName + "%"});
            }
        }
        // Only the first matching creator is used, so a partial LIKE match on several creators
        // picks whichever row SQLite returns first.
        creator.moveToNext();
        String creator_id = creator.getString(0);
        creator.close();
        // Items listed in deletedItems are skipped so that trashed papers never reach the list.
        Cursor child_item_ids = sqldb.rawQuery("SELECT itemID FROM 'itemCreators' WHERE creatorID=? AND itemID NOT IN (SELECT itemID FROM deletedItems) ", new String[]{creator_id});
        // The current list is replaced only when the author has items; with zero items the
        // previously shown papers stay in place.
        if (child_item_ids.getCount()>0) {
            allPapers.clear();
        }
        while(child_item_ids.moveToNext()){
            String id = child_item_ids.getString(0);
            // Each item row is fetched on its own, skipping item types 1 and 14, and then
            // converted by parseSQL using the local files folder, the database path and the cloud
            // PDF folder setting.
            Cursor child_cursor = sqldb.rawQuery("SELECT * FROM 'items' WHERE itemID =? AND items.itemTypeID NOT IN (1,14)", new String[]{id});
            print("onGroupClick() :sqlCount: " + child_cursor.getCount());
            while(child_cursor.moveToNext()){
                allPapers.add(ZoteroDatabaseLoader.parseSQL(sqldb,child_cursor, activity.getAppFilesDir()+"/"+activity.getString(R.string.folder_name), activity.getDBPath(), activity.settings.getString("CLOUD_PDF_FOLDER_PATH", ""),activity.getCloudType()));
            }
            child_cursor.close();
        }
        child_item_ids.close();
    }

    @Override
    public void getAllAuthors(AuthorFragment af, String keyword) {
        // All three collections are cleared first because they are rebuilt from scratch on every
        // call, search or not.
        af.listDataHeader.clear();
        af.listDataChild.clear();
        af.listDataHeaderFullName.clear();
        keyword = keyword.trim();
        String sqlSupplement = "";
        String[] sqlArgs = null;
        String keywordUnmodified = "";
        // A non-empty keyword adds one bound parameter matched case-insensitively anywhere in the
        // last name; e.g. "cur" becomes "%cur%". With no keyword, sqlArgs stays null, which
        // matches the query having no placeholder.
        if (!keyword.equals("")){
            keywordUnmodified = keyword;
            sqlSupplement = "WHERE lower(lastName) LIKE ?";
            sqlArgs = new String[]{"%"+keyword.trim().toLowerCase()+"%"};
        }
        Cursor header_cursor;
        // Same layout fallback as in loadArticlesByAuthor: names come from creators first, then
        // from creatorData if that query throws.
        try {
            header_cursor = sqldb.rawQuery("SELECT lastName, firstName FROM 'creators' "+sqlSupplement+" ORDER BY lastName", sqlArgs);
        } catch (Exception e) {
            header_cursor = sqldb.rawQuery("SELECT lastName, firstName FROM 'creatorData' "+sqlSupplement+" ORDER BY lastName", sqlArgs);
        }
        String header_text;
        while(header_cursor.moveToNext()){
            // The header text is "Last, First", which is the format loadArticlesByAuthor splits on
            // its comma.
            header_text = header_cursor.getString(header_cursor.getColumnIndex("lastName"))+", "+header_cursor.getString(header_cursor.getColumnIndex("firstName"));
            af.listDataHeader.add(header_text);
            af.listDataHeaderFullName.add(header_text);
            // Each header gets an empty child list up front; the papers are filled in later when
            // the group is opened.
            af.listDataChild.put(af.listDataHeader.get(af.listDataHeader.size() - 1), new ArrayList<PaperData>()); // Header, Child data
        }
        header_cursor.close();
        // A non-empty supplement means a keyword search ran, so the search banner is shown with
        // the row count; otherwise it is closed and the search state reset.
        if (!sqlSupplement.equals("")){
            activity.setAuthorSearchState(true);
            af.openSearchResult(header_cursor.getCount(),keywordUnmodified,activity.getString(R.string.search_type_string_author));
        } else {
            activity.setAuthorSearchState(false);
            af.closeSearchResult();
        }
    }

    @Override
    public void getAllTags(TagFragment tf, String keyword) {
        Log.v("Zotero","getAllTags has been called");
        tf.listDataHeader.clear();
        tf.listDataChild.clear();
        tf.listDataHeaderFullName.clear();
        boolean hasTagColors = false;
        JSONArray tagcolorsJSON = null;
        keyword = keyword.trim();
        String sqlSupplement = "";
        String[] sqlArgs = null;
        String keywordUnmodified = "";
        // Same keyword rule as for authors, here applied to the tag name.
        if (!keyword.equals("")){
            keywordUnmodified = keyword;
            sqlSupplement = "WHERE lower(name) LIKE ?";
            sqlArgs = new String[]{"%"+keyword.trim().toLowerCase()+"%"};
        }
        Cursor header_cursor = sqldb.rawQuery("SELECT name FROM 'tags' "+sqlSupplement+" ORDER BY name", sqlArgs);
        //load up the tagcolor json array
        if (header_cursor != null){
            try{
                // Tag colours come from the syncedSettings row named tagColors, read as a JSON
                // array of objects with name and color fields. A missing row, bad JSON or query
                // error leaves every tag at the default grey.
                Cursor color_cursor = sqldb.rawQuery("SELECT value FROM 'syncedSettings' WHERE setting='tagColors'", null);

                if (color_cursor.getCount() > 0) {
                    color_cursor.moveToNext();

                    String tagcolors = color_cursor.getString(0);
                    JSONArray tmparray = null;

                    try {
                        tmparray = new JSONArray(tagcolors);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (tmparray != null) {
                        tagcolorsJSON = tmparray;
                        hasTagColors = true;
                        // The parsed array is also handed to the activity so other views can
                        // colour tags the same way.
                        activity.setTagColors(tagcolorsJSON);
                    }

                }

                color_cursor.close();
            } catch (Exception e){
                e.printStackTrace();
            }

            header_cursor.getCount();
            while(header_cursor.moveToNext()){
                String tagname = header_cursor.getString(header_cursor.getColumnIndex("name"));
                // Default colour used when the tag has no entry in tagColors.
                String tagcolor = "#444444";
                //check if tag has a predefined color
                if (hasTagColors){
                    // Linear scan for each tag, stopping at the first entry whose name matches
                    // exactly; a malformed entry is logged and skipped, and the scan goes on.
                    for (int i = 0; i<tagcolorsJSON.length(); i++){
                        JSONObject obj = null;
                        try {
                            obj = tagcolorsJSON.getJSONObject(i);
                            if (obj.getString("name").equals(tagname)){
                                tagcolor = obj.getString("color");
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                tf.listDataHeader.add(tagname+"<color>"+tagcolor+"</color>");
                tf.listDataHeaderFullName.add(tagname);
                tf.listDataChild.put(tf.listDataHeader.get(tf.listDataHeader.size() - 1), new ArrayList<PaperData>()); // Header, Child data
            }
            header_cursor.close();
            // Same banner logic as getAllAuthors, labelled with the capitalised tag word from
            // getTagStringID.
            if (!sqlSupplement.equals("")){
                activity.setTagSearchState(true);
                tf.openSearchResult(header_cursor.getCount(),keywordUnmodified,Util.capitalizeFirst(activity.getString(getTagStringID())));
            } else {
                activity.setTagSearchState(false);
                tf.closeSearchResult();
            }
        }

    }

    @Override
    public void loadArticlesByTags(String tag,ArrayList<PaperData> allPapers) {
        Log.v("Zotero","loadArticlesByTags has been called");
        String tag_id = null;
        Cursor type = null;
        try {
            // The tag is matched with LIKE "%tag%", so "bio" could pick up "biology"; only the
            // first returned tag is used.
            type = sqldb.rawQuery("SELECT tagID FROM 'tags' WHERE name LIKE ? ", new String[]{"%"+tag+"%"});
        } catch (Exception e) {
            Log.v("loadArticlesByTags","Error: "+e.toString());
            e.printStackTrace();
        }
        if (type.getCount()>0){
            type.moveToNext();
            tag_id = type.getString(0);
        } else {
            return;
        }
        type.close();
        Cursor child_item_ids = sqldb.rawQuery("SELECT itemID FROM 'itemTags' WHERE tagID=? AND itemID NOT IN (SELECT itemID from deletedItems) ", new String[]{tag_id});
        // As with authors, the list is only cleared when the tag has items that are not deleted.
        if (child_item_ids.getCount()>0){
            allPapers.clear();
        }
        while(child_item_ids.moveToNext()){
            String id = child_item_ids.getString(0);
            // Same per-item fetch and conversion as in loadArticlesByAuthor, skipping item types 1
            // and 14.
            Cursor child_cursor = sqldb.rawQuery("SELECT * FROM 'items' WHERE itemID =? AND items.itemTypeID NOT IN (1,14)", new String[]{id});
            while(child_cursor.moveToNext()){
                allPapers.add(ZoteroDatabaseLoader.parseSQL(sqldb,child_cursor, activity.getAppFilesDir()+"/"+activity.getString(R.string.folder_name), activity.getDBPath(), activity.settings.getString("CLOUD_PDF_FOLDER_PATH", ""),activity.getCloudType()));
            }
            child_cursor.close();
        }
        child_item_ids.close();
    }

    @Override
    public void getAllCollections(CollectionFragment cf, String keyword) {
        cf.listDataHeader.clear();
        cf.listDataChild.clear();
        // headerUuid is cleared together with listDataHeader because findThemAll appends to both
        // in step, so index i of each refers to the same collection.
        cf.headerUuid.clear();
        String keywordUnmodified ="";
        boolean search = false;
        String sql= "";
        String[] sqlArgs = null;
        keyword = keyword.trim();
        // With a keyword, matching collections at any depth become starting points. Without one,
        // only top-level collections start, and findThemAll reaches the rest through their
        // parents.
        if (!keyword.equals("")){
            keywordUnmodified = keyword;
            sql = "WHERE lower(collectionName) LIKE ?";
            sqlArgs = new String[]{"%"+keyword.trim().toLowerCase()+"%"};
            search = true;
        }else {
            sql = "WHERE parentCollectionID IS NULL";
        }
        // Sorting by library and then lowercase name keeps the order stable and not
        // case-sensitive; findThemAll uses the same ordering for children.
        Cursor header_cursor = sqldb.rawQuery("SELECT collectionName, collectionID FROM 'collections'  " +
                sql + " ORDER BY libraryID, lower(collectionName)", sqlArgs);
        // An empty prefix makes the starting collections appear under their bare names followed by
        // a slash.
        findThemAll(cf,header_cursor,"");
        header_cursor.close();
        if (search){
            activity.setCollectionSearchState(true);
            cf.openSearchResult(header_cursor.getCount(),keywordUnmodified,Util.capitalizeFirst(activity.getString(getCollectionStringID())));

        } else {
            activity.setCollectionSearchState(false);
            cf.closeSearchResult();
        }
    }

    /**
     * Depth-first walk that writes each collection before its children, using path-like headers. A
     * parent "Thesis" with child "Ch1" yields "Thesis/" and then "Thesis/Ch1/", each paired with
     * its collectionID in headerUuid.
     */
    public void findThemAll(CollectionFragment cf, Cursor c, String init){
        while(c.moveToNext()) {
            String collName = c.getString(c.getColumnIndex("collectionName"));
            String collUuid = c.getString(c.getColumnIndex("collectionID"));
            cf.listDataHeader.add(init + collName +"/");
            cf.headerUuid.add(collUuid);
            // Children are found by parentCollectionID equal to this collection's ID, and each
            // child cursor is walked recursively with the extended prefix.
            Cursor child = sqldb.rawQuery("SELECT * FROM 'collections' WHERE parentCollectionID=? ORDER BY libraryID, lower(collectionName)", new String[]{collUuid});
            findThemAll(cf,child, init + collName + "/");
            child.close();
            // The empty child list is keyed by the full path header, and the entry is added only
            // after the whole subtree is done.
            cf.listDataChild.put(init + collName + "/", new ArrayList<SuperPaperData>()); // Header, Child data
        }
    }

    @Override
    public void addChildToCollection(CollectionFragment cf, String coll_name, String coll_uuid) {
        // Builds the paper entries shown when a collection is expanded; each entry wraps a
        // PaperData in a SuperPaperData.
        ArrayList<SuperPaperData> listTitle = new ArrayList<SuperPaperData>();
        String requete = "itemID";
        boolean isHeader = true;
        SuperPaperData header_title = new SuperPaperData(cf,cf.inflater,activity, cloudManager, isHeader);
        header_title.name =coll_name;
        header_title.uuid = coll_uuid;
        // Deleted items are filtered here and again in the per-item query below.
        Cursor child_item_ids = sqldb.rawQuery("SELECT itemID FROM 'collectionItems' WHERE collectionID =? AND itemID NOT IN (SELECT itemID FROM deletedItems) ", new String[]{coll_uuid});
        while (child_item_ids.moveToNext()){
            String id =child_item_ids.getString(0);
            Cursor publi = sqldb.rawQuery("SELECT * FROM 'items' WHERE "+requete+"=? AND items.itemTypeID NOT IN (1,14) AND items.itemID NOT IN (SELECT itemID FROM deletedItems) ", new String[]{id});
            while (publi.moveToNext()) {
                // Every row from the item query becomes a non-header entry.
                isHeader = false;
                SuperPaperData article = new SuperPaperData(cf, cf.inflater, activity,cloudManager, isHeader);
                article.pd = ZoteroDatabaseLoader.parseSQL(sqldb, publi,activity.getAppFilesDir()+"/"+activity.getString(R.string.folder_name), activity.getDBPath(), activity.settings.getString("CLOUD_PDF_FOLDER_PATH", ""),activity.getCloudType());
                listTitle.add(article);
            }
            publi.close();
        }
        child_item_ids.close();
        // The finished list replaces whatever was stored under coll_name in the fragment's child
        // map.
        cf.listDataChild.put(coll_name, listTitle);
    }

    @Override
    public void getAllPapers(PapersFragment pf, String keyword) {
        keyword = keyword.trim();
        // The list is rebuilt on every call; when searching, its first element becomes the
        // searchText summary entry.
        pf.allPapers.clear();
        String keywordUnmodified = "";
        print("New Size of allPapers: "+pf.allPapers.size());
        if (pf.allPapers_cached!=null){
            print("New Size of allPapers_cached: "+pf.allPapers_cached.size());
        }
        String search_type_string = "Titles";
        // A new summary object is created each call; it is added to the list before its text is
        // known and filled in by setAll after the count query.
        pf.searchText = new PaperData();
        String[] sqlArgs = null;

        // Base query: item rows that have a row for field 110, limited by a subquery that skips
        // item types 1 and 14 and deleted items. That subquery's parenthesis is left open here, so
        // every suffix appended below has to close it.
        String PapersAndFinishedNotes = " select its.itemID, its.key, its.dateAdded, itype.typeName from items its           inner join itemData id            on its.itemID=id.itemID           inner join itemTypesCombined itype          on its.itemTypeID=itype.itemTypeID           where id.fieldID=110            and its.itemID in                (SELECT itemID FROM 'items' WHERE itemTypeID  NOT IN (1, 14)            AND its.itemID NOT IN               (SELECT itemID FROM deletedItems) ";
        // Suffix used when not searching: it adds standalone attachments and notes (those with no
        // parent item) to the subquery and closes it, then unions standalone notes that are not
        // attachments as separate rows.
        String OnlyFinishedNotes = "                UNION                 SELECT it.itemID FROM 'items' it                   INNER JOIN itemAttachments ita                   ON ita.itemID=it.itemID                 WHERE ita.parentItemID IS NULL                 UNION                 SELECT it2.itemID FROM 'items' it2                   INNER JOIN itemNotes itn                   ON itn.itemID=it2.itemID                 WHERE itn.parentItemID IS NULL                )            and its.itemID not in (select itemID from deletedItems)      union    select it3.itemID, it3.key, it3.dateAdded, itype.typeName from 'items' it3   inner join itemNotes itn2   on it3.itemID=itn2.itemID          inner join itemTypesCombined itype          on it3.itemTypeID=itype.itemTypeID    where itn2.parentItemID is null and it3.itemID not in (select itemID from itemAttachments)                   and it3.itemID not in (select itemID from deletedItems)";
        String queryConfirmed = OnlyFinishedNotes;
        // older Zotero databases name the column sourceItemID
        String sqlOldVersion = OnlyFinishedNotes.replaceAll("parentItemID","sourceItemID");

        // With a keyword, the suffix is swapped for an "AND itemID IN (...)" filter, so standalone
        // attachments and notes are not searched. The lowercased "%keyword%" fills its single
        // placeholder.
        if (!keyword.equals("")){
            keywordUnmodified = keyword;
            sqlArgs = new String[]{"%"+keyword.trim().toLowerCase()+"%"};
            switch (pf.searchType){
                case R.id.button_searchtitle:
                    search_type_string = activity.getString(R.string.search_type_string_title);
                    // Title search matches field 110, the same field the base query requires.
                    queryConfirmed = " AND itemID IN (select idx.itemID        from itemData idx        inner join itemDataValues idxv            on idx.valueID=idxv.valueID        WHERE idx.fieldID=110        AND lower(idxv.value) LIKE ?)) ";
                    sqlOldVersion = queryConfirmed;
                    break;
                case R.id.button_searchyears:
                    search_type_string = activity.getString(R.string.search_type_string_year);
                    // Year search matches the value of field 14 with the same LIKE pattern.
                    queryConfirmed = " AND itemID IN (select idx.itemID        from itemData idx        inner join itemDataValues idxv            on idx.valueID=idxv.valueID        WHERE idx.fieldID=14        AND lower(idxv.value) LIKE ?)) ";
                    sqlOldVersion = queryConfirmed;
                    break;
                case R.id.button_searchauthors:
                    search_type_string = activity.getString(R.string.search_type_string_author);
                    // The newer layout keeps last names on creators; the older variant reaches
                    // them through creatorData.
                    queryConfirmed = " AND itemID IN (select itxa.itemID        from items itxa        inner join itemCreators ic            on ic.itemID=itxa.itemID        inner join creators ct            on ct.creatorID=ic.creatorID        WHERE lower(ct.lastName) LIKE ?)) ";
                    sqlOldVersion = " AND itemID IN (select itxa.itemID        from items itxa        inner join itemCreators ic            on ic.itemID=itxa.itemID        inner join creators ct            on ct.creatorID=ic.creatorID        inner join creatorData ctd            on ctd.creatorDataID=ct.creatorDataID        WHERE lower(ctd.lastName) LIKE ?)) ";
                    break;
                case R.id.button_searchtag:
                    search_type_string = Util.capitalizeFirst(activity.getString(getTagStringID()));
                    // Tag search uses the same SQL for both layouts, so both variables hold it.
                    sqlOldVersion = " AND itemID IN (select itx.itemID        from items itx        inner join itemTags itg            on itx.itemID=itg.itemID       INNER JOIN tags tgs           on tgs.tagID=itg.tagID        WHERE lower(tgs.name) LIKE ?)) ";
                    queryConfirmed = sqlOldVersion;
                    break;
                case R.id.button_searchjournal:
                    search_type_string = activity.getString(R.string.search_type_string_journal);
                    // Journal search matches field 12 and also uses one query for both layouts.
                    sqlOldVersion = " AND itemID IN (select idx.itemID        from itemData idx        inner join itemDataValues idxv            on idx.valueID=idxv.valueID        WHERE idx.fieldID=12        AND lower(idxv.value) LIKE ?)) ";
                    queryConfirmed = sqlOldVersion;
                    break;
                default:
                    search_type_string = activity.getString(R.string.search_type_string_title);
                    // An unknown search type falls back to title search.
                    queryConfirmed = " AND itemID IN (select idx.itemID        from itemData idx        inner join itemDataValues idxv            on idx.valueID=idxv.valueID        WHERE idx.fieldID=110        AND lower(idxv.value) LIKE ?)) ";
                    sqlOldVersion = queryConfirmed;
            }
            // Adding the summary entry first keeps it at index 0, above the results.
            pf.allPapers.add(pf.searchText);
            pf.searchDisplay = true;
        }
        print(sqlOldVersion);
        Log.wtf("ZotRefManager", PapersAndFinishedNotes+queryConfirmed);
        // Counting first gives totalSQLCount, which is shown in the summary before any row is
        // parsed. sql3 is the matching row query.
        String sql2 = "SELECT COUNT(*) FROM ("+PapersAndFinishedNotes+queryConfirmed+")";
        String sql3 = PapersAndFinishedNotes+queryConfirmed;
        Cursor t;
        try {
            t = sqldb.rawQuery(sql2, sqlArgs);
        }catch (Exception e){
            e.printStackTrace();
            t = sqldb.rawQuery("SELECT COUNT(*) FROM ("+PapersAndFinishedNotes+sqlOldVersion+")", sqlArgs);
            sql3 = PapersAndFinishedNotes+sqlOldVersion;
        }
        // A COUNT(*) query always returns exactly one row, so a single moveToNext is enough.
        t.moveToNext();
        pf.totalSQLCount = t.getInt(0);

        // Because the summary object is already in allPapers, filling it here updates the first
        // list entry in place. The text reports the count, the keyword and the search type label.
        pf.searchText.setAll(
                activity.getString(R.string.search_result_completed),
                activity.getString(R.string.search_result_found) + " " + pf.totalSQLCount + " " + getString(R.string.search_result_article),
                null,
                getString(R.string.search_result_forsearchquery) + " " + keywordUnmodified + ", " + getString(R.string.search_result_in) + " " + search_type_string,
                null, null, null, true, false,null,null);

        print("Results for query \"" + keyword + "\":\n"
                +"  ---- totalSQLCount: "+ pf.totalSQLCount);
        t.close();
        Cursor c = sqldb.rawQuery(sql3, sqlArgs);
        while (c.moveToNext()){
            PaperData pd = ZoteroDatabaseLoader.parseSQL(sqldb,c, activity.getAppFilesDir()+"/"+activity.getString(R.string.folder_name), activity.getDBPath(), activity.settings.getString("CLOUD_PDF_FOLDER_PATH", ""),activity.getCloudType());
            // An Altmetric score is fetched only when sorting by Altmetric, the Altmetric option
            // is checked, the connection is fast and the paper has a non-empty DOI.
            if (activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked()
                    && Connectivity.isConnectedFast(activity) && pd.doi!=null && !pd.doi.equals("")){
                pd.altmetric_json = Util.getJSONAsync("http://api.altmetric.com/v1/doi/"+pd.doi+"?key=YOUR_ALTMETRIC_API_KEY",pd);
                if (pd.altmetric_json!=null){
                    try {
                        // The score is read as a double and narrowed to float. If the field is
                        // missing, the score keeps its previous value and the error is only
                        // logged.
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

    @Override
    public void getAllPapersTest(PapersFragment pf, String keyword) {

        pf.paperRetriever = new ZoteroArticleLoaderAsync(activity, pf, this, pf.allPapers);
        // The thread-pool executor lets this loader run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        pf.paperRetriever.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void addChildToSuperPaperData(SuperPaperData sspd, String coll_name, String coll_uuid) {

    }



    @Override
    public void dbConnect() {
        try {
            // Opens the local copy at the path built the same way as dest_fullname in
            // tryWritingFile, so the file that was downloaded is the one queried. It opens
            // read-write because the sync code may change it.
            sqldb = SQLiteDatabase.openDatabase(Util.getDatabasePath(activity)
                    + "/"
                    + Util.getString(activity, R.string.database_localname,
                    Integer.valueOf(R.string.folder_name)), null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (Exception e) {
            // On failure, sqldb is not reassigned, and the error is shown to the user both in the
            // log and as an alert.
            activity.print("Unable to load the database: "
                    + e.toString());
            activity.alert(activity.getString(R.string.alert_error)
                    + " " + e.toString());
        }
    }

    @Override
    public boolean retrieveDB(DatabaseRetriever databaseRetriever, @Nullable CloudFile custom_db) {
        // The package name set here is the search term downloadDatabase uses to find the library
        // file in cloud storage.
        databaseRetriever.libraryPackageName = getString(R.string.library_package_name_zotero);
        return downloadDatabase(databaseRetriever, custom_db);
    }

    @Override
    public boolean showSyncAlertDialog() {
        // Zotero never asks for the sync confirmation dialog.
        return false;
    }

    /**
     * Returns true only when the library was both downloaded and written locally. Every failure
     * sets errorMsg and cancels the retriever; a user who is not signed in gets a sign-in prompt
     * and a false result.
     */
    public boolean downloadDatabase(DatabaseRetriever databaseRetriever, @Nullable CloudFile custom_db) {
        boolean ret = false;
        if (cloudManager.signInStatus != CloudManager.SignInStatus.SIGNED_IN) {
            cloudManager.signIn();

        } else {
            try {
                boolean downloadSuccess = false;
                boolean writingSuccess = false;

                print("libraryPackageName: " + databaseRetriever.libraryPackageName);
                if (custom_db == null) {
                    print("Zotero: Automatic database retrieval");
                    // Automatic mode: every cloud file matching the package name is a candidate,
                    // and they are tried in order.
                    List<CloudFile> mbx = cloudManager.searchFile(databaseRetriever.libraryPackageName);
                    print("Nombre de fichiers trouvés: " + mbx.size());

                    if (mbx.size() > 0) {
                        for (int j=0; j<mbx.size(); j++) {
                            print(mbx.get(j).filename);
                            print(mbx.get(j).parentPath);
                            print(mbx.get(j).path);
                            String folderUri;
                            // The folder is the file's parent path, or the storage root when the
                            // file has no parent.
                            if (mbx.get(j).parentPath() != null) {
                                folderUri = mbx.get(j).parentPath();
                            } else {
                                folderUri = cloudManager.getRootPath(mbx.get(j));
                            }
                            String resultDB;
                            // The last path segment is dropped and the file name appended; e.g.
                            // folder "/docs/zotero" with file "zotero.sqlite" gives
                            // "/docs/zotero.sqlite", while a folder with no slash, like "root",
                            // gives "root/zotero.sqlite".
                            if (folderUri.lastIndexOf("/") >= 0) {
                                resultDB = folderUri.substring(0, folderUri.lastIndexOf("/")) + "/" + mbx.get(j).fileName();
                            } else {
                                resultDB = folderUri + "/" + mbx.get(j).fileName();
                            }
                            print("resultDB: " + resultDB);
                            // The cloud manager turns that location, the remote database name and
                            // the candidate's own path into the path that is actually downloaded.
                            String fileNameToDownload = cloudManager.getDBFilePath(resultDB, getString(R.string.database_remotename_zotero), mbx.get(j).path);
                            print("path value " + mbx.get(j).path);
                            print("Filepath to download " + fileNameToDownload);
                            boolean[] locout = tryWritingFile(resultDB, fileNameToDownload,databaseRetriever);
                            downloadSuccess = locout[0];
                            writingSuccess = locout[1];
                            // The first candidate that both downloads and writes ends the search;
                            // otherwise the flags keep the result of the last candidate tried.
                            if (downloadSuccess && writingSuccess) {
                                break;
                            }
                        }



                        if (!downloadSuccess) {
                            databaseRetriever.errorMsg = getString(R.string.alert_nodatabase);
                            databaseRetriever.cancel(true);
                            return false;
                        }
                        // Reached only after a successful download, so the result depends on the
                        // final close of the local file.
                        return writingSuccess;
                    } else {
                        databaseRetriever.errorMsg = getString(R.string.alert_nodatabase);
                        databaseRetriever.cancel(true);
                        return false;
                    }
                } else {
                    // Manual mode: the user chose the file, so it is downloaded from its own path
                    // with no search.
                    print("Zotero: Manual Database retrieval");
                    String folderUriman;
                    if (custom_db.parentPath() != null) {
                        folderUriman = custom_db.parentPath();
                    } else {
                        folderUriman = cloudManager.getRootPath(custom_db);
                    }
                    // The folder is normalised to one leading slash and no trailing slash; e.g.
                    // "Zotero/" becomes "/Zotero". This value is saved as Library_fullpath.
                    if (!folderUriman.startsWith("/")) {
                        folderUriman = "/" + folderUriman;
                    }
                    if (folderUriman.endsWith("/")) {
                        folderUriman = folderUriman.substring(0, folderUriman.length() - 1);
                    }
                    boolean[] locout = tryWritingFile(folderUriman, custom_db.path,databaseRetriever);
                    downloadSuccess = locout[0];
                    writingSuccess = locout[1];
                    if (!downloadSuccess) {
                        databaseRetriever.errorMsg = getString(R.string.alert_nodatabase);
                        databaseRetriever.cancel(true);
                        return false;
                    }
                    ret = writingSuccess;

                }


            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                activity.startActivityForResult(e.getIntent(), 2);
                databaseRetriever.errorMsg = getString(R.string.alert_need_googledrive_auth);
                databaseRetriever.cancel(true);
                return false;
            } catch (Exception e) {
                databaseRetriever.errorMsg = getString(R.string.alert_databaseerror);
                databaseRetriever.cancel(true);
                e.printStackTrace();
                return false;
            }
        }

        return ret;
    }


    /**
     * Downloads one cloud file into the app's local database file. It returns {downloadSuccess,
     * writingSuccess}, and both are true only when the download finished and the stream closed
     * cleanly.
     */
    public boolean[] tryWritingFile(String resultDB, String fileNameToDownload, DatabaseRetriever databaseRetriever){
        boolean downloadSuccess = false;
        boolean writingSuccess = false;
        // The chosen cloud location is saved as Library_fullpath before the download starts, so it
        // is stored even if the download then fails.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Library_fullpath", resultDB);
        editor.apply();
        print("tryWritingFile:dbPath: " +resultDB);
        print("tryWritingFile:filepath: " +fileNameToDownload);
        String appRootPath = Util
                .getDatabasePath(activity);
        String dest_fullname = appRootPath
                + "/"
                + Util.getString(activity, R.string.database_localname,
                R.string.folder_name);
        File dest = new File(dest_fullname);
        // Any earlier local copy is removed first so that a failed download cannot leave an old
        // library behind.
        if (dest.exists()) {
            dest.delete();
        }
        File path = new File(appRootPath);
        FileOutputStream outputStream = null;
        // After the deletion above the file is normally absent, so this branch runs; syncSkipped
        // also allows it when the delete did not take effect.
        if (!dest.exists() || activity.syncSkipped()) {
            if (!path.exists()) {
                path.mkdirs();
            }
            if (!dest.exists()) {
                try {
                    dest.createNewFile();
                } catch (IOException e) {
                    databaseRetriever.errorMsg = e.toString();
                    databaseRetriever.cancel(true);
                    Log.v("yoyo", "Hard time creating new file!!!!" + e.toString());
                    return new boolean[]{false, false};
                }
            }

            try {
                outputStream = new FileOutputStream(dest);
                // The attempt time is recorded on the retriever before the transfer starts.
                databaseRetriever.referenceDateAttempts = Util.getTimeStamp();
                cloudManager.downloadFile(fileNameToDownload, outputStream);
            } catch (Exception e) {
                Log.v("yoyo", "problem: " + e.toString());
                e.printStackTrace();
                writingSuccess = false;
                downloadSuccess = false;
                // On a failed transfer the stream is closed and set to null, so the finally block
                // below does not mark the partial file as a success. The partial file is then
                // deleted.
                try { outputStream.close(); } catch (Exception closing) { }
                outputStream = null;
                if (dest.exists()) {
                    dest.delete();
                }
            } finally {
                // A stream that is still open means downloadFile returned normally; a clean close
                // sets both flags to true.
                if(outputStream != null) {
                    try {
                        outputStream.close();
                        Log.v("yoyo", "file closed");
                        writingSuccess = true;
                        downloadSuccess = true;
                    } catch (IOException e) {
                        Log.v("yoyo", "other problem" + e.toString());
                        writingSuccess = false;
                        // A failed close leaves downloadSuccess false as well, so the caller
                        // treats the file as missing, and the file is removed.
                        if (dest.exists()) {
                            dest.delete();
                        }
                    }
                }
                else
                {
                    print("outputStream==null");
                }
            }
        }

        return new boolean[]{downloadSuccess,writingSuccess};
    }

    @Override
    public boolean finishDBretrieval(String appRootPath, String dest_fullname) {
        // Zotero needs no extra step once the library file is in place.
        return true;
    }



    @Override
    public String pdfLocation(String dbPath, String filepath) {
        // PDF paths are already usable as stored, so dbPath is ignored and filepath is returned
        // unchanged.
        return filepath;
    }

    @Override
    public int getCollectionStringID() {
        // String resource used for the collection label in collection search results.
        return R.string.collection_name;
    }

    @Override
    public int getTagStringID() {
        // String resource for the tag label, capitalised for tag search results in getAllTags and
        // getAllPapers.
        return R.string.tag_name;
    }



}
