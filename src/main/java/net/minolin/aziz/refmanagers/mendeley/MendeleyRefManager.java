/*
 * Serves a reference library stored in an SQLite database, reading the Documents,
 * DocumentContributors, DocumentTags, Folders and DocumentFolders tables to fill the author, tag,
 * collection and paper lists of the UI fragments. Every query goes through the inherited sqldb
 * handle, so dbConnect must have opened it before any list method runs. Each list method clears
 * the fragment's lists and then fills them with headers, per-header child lists and paper records
 * parsed by MendeleyDatabaseLoader.parseSQL. Sync and change checks go to a MendeleySync instance,
 * and downloadDatabase with tryWritingFile copies the database file from the signed-in cloud
 * account to the local database path.
 */
package net.minolin.aziz.refmanagers.mendeley;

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
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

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

import org.json.JSONException;

public class MendeleyRefManager extends RefManager {
    int folderId=0;
    MendeleySync mendeleySync;
    /**
     * Login of the account; downloadDatabase puts it in front of the remote database file name
     * when it searches for the file to download.
     */
    String loginEmail;
    SQLiteDatabase mendeleySql;

    /**
     * refSync and mendeleySync hold the same MendeleySync object; the typed field gives access to
     * the sync methods that the base type does not declare.
     */
    public MendeleyRefManager(MainActivity m) {
        super(m);
        refSync = new MendeleySync(this);
        mendeleySync=(MendeleySync)refSync;
    }

    @Override
    public RefManager.Type getType(){
        return RefManager.Type.MENDELEY;
    }

    public void setLogin(String s){
        loginEmail=s;
    }

    public String getLogin(){
        return loginEmail;
    }

    /**
     * The table list returned by openDB is kept on refSync before the sync starts; if no tables
     * are found, the wait popup is closed and no sync runs.
     */
    @Override
    public void startSync(SyncFragment sf,View v){
        mendeleySync.setSyncFragment(sf);
        refSync.tableList=mendeleySync.openDB();
        if(refSync.tableList.size()>0){
            mendeleySync.startSync(v.getRootView());
        }else{
            activity.dismissWaitPopup();
        }
    }

    @Override
    public void checkChanges(SyncFragment sf,View v) {
        refSync.setSyncFragment(sf);
        mendeleySync.checkChanges(v.getRootView());
    }

    /**
     * Starts an asynchronous loader and returns false at once; the caller's lists are filled later
     * by that task, not by this method.
     */
    @Override
    public boolean loadDB(MainActivity activity, ProgressBar pb, TextView load_status, ArrayList<PaperData> allData, List<String> authorListDataHeader, List<String> authorListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> authorListDataChild, List<String> tagListDataHeader, List<String> tagListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> tagListDataChild, List<String> collectionListDataHeader, ArrayList<String> collectionHeaderUuid, HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild) {
        new MendeleyDatabaseLoader( activity, this, pb, load_status, allData, authorListDataHeader, authorListDataHeaderFullName, authorListDataChild, tagListDataHeader, tagListDataHeaderFullName, tagListDataChild, collectionListDataHeader, collectionHeaderUuid, collectionListDataChild).execute("","","","");
        return false;
    }

    /**
     * fullname must have the form "Last, First" that getAllAuthors builds; without a comma the
     * index 1 lookup throws. Both parts are matched with LIKE and % on each side, so "Doe, J" also
     * matches "Doering, Jane". A document is added once for every matching contributor row it has.
     */
    @Override
    public void loadArticlesByAuthor(String fullname, ArrayList<PaperData> allPapers) {
        String lastName=fullname.split(",")[0];
        String firstNames=fullname.split(",")[1].trim();
        Cursor preQuery = sqldb.rawQuery("SELECT documentID FROM  'DocumentContributors' WHERE lastName LIKE ? AND firstNames LIKE ?", new String[]{"%" + lastName + "%", "%" + firstNames + "%"});
        // The caller's list is emptied before the cursor is read, so it holds only this author's
        // papers afterwards.
        allPapers.clear();
        while(preQuery.moveToNext()){
            String documentID=preQuery.getString(0);
            // deletionPending is compared as the text 'false'; documents marked for deletion are
            // left out.
            Cursor child_cursor = sqldb.rawQuery("SELECT * FROM 'Documents' WHERE id =? AND deletionPending='false'", new String[]{documentID});
            print("onGroupClick() :sqlCount: " + child_cursor.getCount());
            while (child_cursor.moveToNext()) {
                allPapers.add(MendeleyDatabaseLoader.parseSQL(sqldb, child_cursor, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name),activity.getCloudType()));
            }
            child_cursor.close();
        }
        preQuery.close();
    }

    /**
     * Rebuilds the author headers; each header is also a key in listDataChild with an empty list,
     * to be filled when the group is opened.
     */
    @Override
    public void getAllAuthors(AuthorFragment af,String query){
        af.listDataHeader.clear();
        af.listDataChild.clear();
        af.listDataHeaderFullName.clear();
        String s=query.trim();
        String keyword="";
        String[] args=null;
        // From here s is no longer the search text but the SQL fragment that is appended. It is
        // non-empty only when a search term was given, so the check further down still tells
        // whether a search is running.
        if(!s.equals("")){
            keyword=s;
            // Example: the query " Doe " becomes the argument "%doe%", which is matched against
            // the lower-cased last name, so the search is case-insensitive.
            args=new String[]{"%" + s.trim().toLowerCase() + "%"};
            s="AND lower(lastName) LIKE ?";
        }
        // The join with Documents keeps only contributors whose document row exists. Grouping on
        // lastName and firstNames lists each name pair once, sorted by last name.
        Cursor header_cursor = sqldb.rawQuery("SELECT firstNames, lastName FROM 'DocumentContributors','Documents'  WHERE Documents.id=DocumentContributors.documentId "+s+" GROUP BY lastName,firstNames ORDER BY lastName ", args);
        while (header_cursor.moveToNext()) {
            String fullname=header_cursor.getString(header_cursor.getColumnIndex("lastName"))+", "+ header_cursor.getString(header_cursor.getColumnIndex("firstNames"));
            af.listDataHeader.add(fullname);
            af.listDataHeaderFullName.add(fullname);
            af.listDataChild.put(af.listDataHeader.get(af.listDataHeader.size()-1), new ArrayList<PaperData>());
        }
        header_cursor.close();
        if(!s.equals("")){
            activity.setAuthorSearchState(true);
            af.openSearchResult(header_cursor.getCount(),keyword,activity.getString(R.string.search_type_string_author));
        }else{
            activity.setAuthorSearchState(false);
            af.closeSearchResult();
        }
    }

    /**
     * Works like getAllAuthors, but on DocumentTags: the tags are listed once each, in
     * alphabetical order, and may be narrowed by a case-insensitive substring search.
     */
    @Override
    public void getAllTags(TagFragment tf,String query){
        tf.listDataHeader.clear();
        tf.listDataChild.clear();
        tf.listDataHeaderFullName.clear();
        String s=query.trim();
        String keyword="";
        String[] args=null;
        if(!s.equals("")){
            keyword=s;
            args=new String[]{"%" + s.trim().toLowerCase() + "%"};
            s="AND lower(tag) LIKE ?";
        }
        Cursor header_cursor = sqldb.rawQuery("SELECT DISTINCT tag FROM 'DocumentTags','Documents'  WHERE Documents.id=DocumentTags.documentId "+s+" GROUP BY tag ORDER BY tag ", args);
        while (header_cursor.moveToNext()) {
            String fullname=header_cursor.getString(0);
            tf.listDataHeader.add(fullname);
            tf.listDataHeaderFullName.add(fullname);
            tf.listDataChild.put(tf.listDataHeader.get(tf.listDataHeader.size()-1), new ArrayList<PaperData>());
        }
        header_cursor.close();
        if(!s.equals("")){
            activity.setTagSearchState(true);
            tf.openSearchResult(header_cursor.getCount(),keyword, Util.capitalizeFirst(activity.getString(getTagStringID())));
        }else{
            activity.setTagSearchState(false);
            tf.closeSearchResult();
        }
    }

    /**
     * Unlike the author lookup, the tag must match exactly; the tag names come from getAllTags, so
     * they already match stored values.
     */
    @Override
    public void loadArticlesByTags(String tagname, ArrayList<PaperData> allPapers) {
        Cursor preQuery = sqldb.rawQuery("SELECT documentID FROM  'DocumentTags' WHERE tag=?", new String[]{tagname});
        allPapers.clear();
        while(preQuery.moveToNext()){
            String documentID=preQuery.getString(0);
            Cursor child_cursor = sqldb.rawQuery("SELECT * FROM 'Documents' WHERE id =? AND deletionPending='false'", new String[]{documentID});
            print("onGroupClick() :sqlCount: " + child_cursor.getCount());
            while (child_cursor.moveToNext()) {
                allPapers.add(MendeleyDatabaseLoader.parseSQL(sqldb, child_cursor, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name),activity.getCloudType()));
            }
            child_cursor.close();
        }
        preQuery.close();
    }

    /**
     * With an empty query, only top-level folders (parentId -1) start the walk. With a search
     * term, every folder whose name contains it starts a walk, so both the matches and all their
     * subfolders are listed.
     */
    @Override
    public void getAllCollections(CollectionFragment cf, String query) {
        cf.listDataHeader.clear();
        cf.listDataChild.clear();
        cf.headerUuid.clear();
        String s="";
        String keyword="";
        boolean realQuery=false;
        String[] args=null;
        // The query is checked before it is trimmed: a query of spaces counts as a search, and its
        // argument trims to "%%", which matches every folder name.
        if(!query.equals("")){
            keyword=query;
            s="WHERE lower(name) LIKE ?";
            args=new String[]{"%" + query.trim().toLowerCase() + "%"};
            realQuery=true;
        }else{
            s="WHERE parentId=-1";
        }
        Cursor children = sqldb.rawQuery("SELECT * FROM 'Folders' "+s+" ORDER BY LOWER(name)", args);
        findThemAll(cf,children,"");
        children.close();
        if(realQuery){
            activity.setCollectionSearchState(true);
            cf.openSearchResult(children.getCount(),keyword, Util.capitalizeFirst(activity.getString(getCollectionStringID())));
        }else{
            activity.setCollectionSearchState(false);
            cf.closeSearchResult();
        }
    }

    /**
     * Walks the folder tree depth-first. Each folder's header is its path from the starting
     * folder, such as "A/" and then "A/B/" for child B of A. The header is added before the
     * recursion, so parents come before their subfolders. listDataHeader and headerUuid grow
     * together and stay index-aligned.
     */
    public void findThemAll(CollectionFragment cf, Cursor c,String treeList){
        String name;
        String uuid;
        String columName="id";
        while (c.moveToNext()) {
            name =c.getString(c.getColumnIndex("name"));
            uuid =c.getString(c.getColumnIndex(columName));
            cf.listDataHeader.add(treeList + name + "/");
            cf.headerUuid.add(uuid);
            // The folder's id is used as the parentId of its children. Each level opens its own
            // cursor and closes it after the recursive call returns.
            Cursor child = sqldb.rawQuery("SELECT * FROM 'Folders' WHERE parentId=?",new String[]{uuid});
            findThemAll(cf, child, treeList + name + "/");
            child.close();
            // The empty child list is stored only after the subtree has been walked; the list is
            // filled later when the group is expanded.
            cf.listDataChild.put(treeList + name + "/", new ArrayList<>());
        }
    }

    /**
     * Fills the collection's entry in listDataChild with the folder's documents, found through
     * DocumentFolders. The list follows the row order of the link table, and each document is a
     * non-folder SuperPaperData wrapping the parsed paper.
     */
    @Override
    public void addChildToCollection(CollectionFragment cf,String name, String uuid){
        ArrayList<SuperPaperData> listTitle=new ArrayList<>();
        Cursor child_cursor,child;
        String requete="id";
        SuperPaperData spd= new SuperPaperData(cf, cf.inflater, activity, cloudManager,true);
        spd.name=name;
        spd.uuid=uuid;
        child = sqldb.rawQuery("SELECT * FROM 'Folders' WHERE parentId=?",new String[]{uuid});
        while (child.moveToNext()) {
            spd.addView(child.getString(child.getColumnIndex("name")), child.getString(child.getColumnIndex(requete)));
            Log.v("addChild", child.getString(child.getColumnIndex("name")));
        }
        child.close();
        child_cursor = sqldb.rawQuery("SELECT documentId FROM 'DocumentFolders' WHERE folderId =?",new String[]{uuid});
        while (child_cursor.moveToNext()) {
            // Each query matches one document id, so the ORDER BY title does not change the order
            // across documents.
            Cursor publi= sqldb.rawQuery("SELECT * FROM 'Documents' WHERE "+requete+"=? AND deletionPending='false' ORDER BY title",new String[]{child_cursor.getString(0)});
            while (publi.moveToNext()) {
                SuperPaperData paper= new SuperPaperData(cf, cf.inflater, activity, cloudManager, false);
                paper.pd= MendeleyDatabaseLoader.parseSQL(sqldb,publi,activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name),activity.getCloudType());
               listTitle.add(paper);
            }
            publi.close();
        }
        child_cursor.close();
        cf.listDataChild.put(name, listTitle);
    }

    /**
     * Loads every non-deleted document, newest added first. If a search term is given, the result
     * is narrowed by the selected search button, and a summary row (searchText) is placed at the
     * top of the list.
     */
    @Override
    public void getAllPapers(PapersFragment pf,String query){
        String s;
        s=query.trim();
        pf.allPapers.clear();
        String keyword="";
        String searchTypeString="Titles";
        String[] queryArgs=null;
        pf.searchText=new PaperData();
        if(!s.equals("")){
            keyword=s;
            String searchColumn="";
            int searchType = pf.searchType;
            String authorQuery="";
            String tagQuery="";
            // The title, journal and year searches use a LIKE parameter on one column. The author
            // and tag searches first find matching document ids in their link tables and build an
            // id list with no bound parameters.
            switch (searchType) {
                case R.id.button_searchtitle:
                    searchTypeString = activity.getString(R.string.search_type_string_title);
                    searchColumn = "title";
                    break;
                case R.id.button_searchauthors:
                    searchTypeString = activity.getString(R.string.search_type_string_author);
                    searchColumn = "author";
                    Cursor authorCursor = sqldb.rawQuery("SELECT documentId, lastName, firstNames FROM 'DocumentContributors' WHERE lower(lastName) LIKE ?", new String[]{"%" + s.trim().toLowerCase() + "%"});
                    int authorCount = authorCursor.getCount();
                    if (authorCount>0) {
                        // Example: matching contributor rows for documents 5 and 9 produce "AND
                        // (id='5' OR id='9')". A document with several matching authors appears
                        // more than once in the list, which does not change the OR result.
                        authorQuery="AND (";
                        int i=0;
                        while(authorCursor.moveToNext()){
                            authorQuery+="id='"+authorCursor.getString(0)+"'";
                            i++;
                            if(i<authorCursor.getCount()){
                                authorQuery+=" OR ";
                            }else{
                                authorQuery+=")";
                            }
                            print("Found author: " + authorCursor.getString(1) + ", " + authorCursor.getString(2));
                        }
                    }else{
                        // When no author matches, a fixed id condition is appended instead of no
                        // clause, so the search does not fall back to returning every document.
                        authorQuery="AND id=-1000";
                    }
                    authorCursor.close();
                    break;
                case R.id.button_searchjournal:
                    searchTypeString = activity.getString(R.string.search_type_string_journal);
                    searchColumn = "publication";
                    break;
                case R.id.button_searchtag:
                    searchTypeString = activity.getString(R.string.search_type_string_tag);
                    searchColumn = "tag";
                    Cursor tagCursor = sqldb.rawQuery("SELECT documentId, tag FROM 'DocumentTags' WHERE lower(tag) LIKE ?", new String[]{"%" + s.trim().toLowerCase() + "%"});
                    int tagCount = tagCursor.getCount();
                    if (tagCount>0) {
                        tagQuery="AND (";
                        int i=0;
                        while(tagCursor.moveToNext()){
                            tagQuery+="id='"+tagCursor.getString(0)+"'";
                            i++;
                            if(i<tagCursor.getCount()){
                                tagQuery+=" OR ";
                            }else{
                                tagQuery+=")";
                            }
                            Log.wtf("Test", "FOund: " + tagCursor.getString(1));
                            print("Found tag: " + tagCursor.getString(1));
                        }
                    }else{
                        Log.wtf("Test", "Nothing found");
                        // As for authors, an id condition is used when no tag matches, so an empty
                        // tag search does not list the whole library.
                        tagQuery = " AND id=-1000";
                    }
                    tagCursor.close();
                    break;
                case R.id.button_searchyears:
                    searchTypeString = activity.getString(R.string.search_type_string_year);
                    searchColumn = "year";
                    break;
                default:
                    searchTypeString = activity.getString(R.string.search_type_string_title);
                    searchColumn = "title";
                    break;
            }
            // queryArgs is set only for the LIKE searches; the author and tag fragments contain no
            // placeholder, so they run with null arguments.
            if(searchColumn.equals("author")){
                s=authorQuery;
            }else if(searchColumn.equals("tag")){
                s=tagQuery;
            }else{
                queryArgs=new String[]{"%" + s.trim().toLowerCase() + "%"};
                s= "AND lower("+searchColumn+") LIKE ?";
            }
            // The summary row is added before any paper, so it is always the first entry of a
            // search result.
            pf.allPapers.add(pf.searchText);
            pf.searchDisplay=true;

        }
        print(s);
        //Get the number of results
        Cursor countCursor = sqldb.rawQuery("SELECT COUNT(*) FROM 'Documents' WHERE deletionPending='false' "+s, queryArgs);
        countCursor.moveToNext();
        pf.totalSQLCount =  countCursor.getInt(0);
        // searchText is filled even when there is no search, but it is only in the list when it
        // was added above.
        pf.searchText.setAll(activity.getString(R.string.search_result_completed),activity.getString(R.string.search_result_found) +" "+pf.totalSQLCount+" "+getString(R.string.search_result_article) ,null,getString(R.string.search_result_forsearchquery) +" "+keyword+", "+getString(R.string.search_result_in)+" "+searchTypeString,null,null,null,true,false,null,null);
        print("Results for query \"" + s + "\":\n  ---- totalSQLCount: " + pf.totalSQLCount);
        countCursor.close();
        Cursor c = sqldb.rawQuery("SELECT * FROM 'Documents' WHERE deletionPending='false' "+ s+" ORDER BY added DESC",queryArgs);
        while (c.moveToNext()) {
            PaperData pd= MendeleyDatabaseLoader.parseSQL(sqldb, c, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name),activity.getCloudType());
            // A network score is fetched for each paper only when score sorting and score display
            // are both on, the connection is fast and the paper has a non-empty DOI. Each fetch is
            // blocking and runs on the calling thread.
            if(activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked() && Connectivity.isConnectedFast(activity) && pd.doi!=null && !pd.doi.equals("")){
                pd.altmetric_json= Util.getJSON("http://api.altmetric.com/v1/doi/" + pd.doi+"?key=YOUR_ALTMETRIC_API_KEY");
                if(pd.altmetric_json!=null) {
                    // If the JSON has no usable "score", the exception is printed and the paper
                    // keeps its previous score.
                    try {
                        pd.altmetric_score=(float)pd.altmetric_json.getDouble("score");
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
            pf.allPapers.add(pd);
        }
        c.close();
    }
    @Override
    public void getAllPapersTest(PapersFragment papersFragment, String query) {
        //Use the thread pool
        papersFragment.paperRetriever = new MendeleyArticleLoaderAsync(activity,papersFragment,this,papersFragment.allPapers);
        papersFragment.paperRetriever.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public void addChildToSuperPaperData(SuperPaperData superPaperData, String header, String uuid) {
        Cursor child_cursor,child;
        ArrayList<SuperPaperData> listTitle=new ArrayList<>();
        // Folders and documents are linked by their numeric ids, as in addChildToCollection.
        String requete="id";
        SuperPaperData spd= new SuperPaperData(superPaperData.trueParent, superPaperData.inflater, superPaperData.context, cloudManager, true);
        spd.name=header;
        spd.uuid=uuid;
        child = sqldb.rawQuery("SELECT * FROM 'Folders' WHERE parentId = ? ", new String[]{uuid});
        while (child.moveToNext()) {
            spd.addView(child.getString(child.getColumnIndex("name")), child.getString(child.getColumnIndex(requete)));
            Log.v("addChild", child.getString(child.getColumnIndex("name")));
        }
        child.close();
        listTitle.add(spd);
        child_cursor = sqldb.rawQuery("SELECT documentId FROM 'DocumentFolders' WHERE folderId =?",new String[]{uuid});
        while (child_cursor.moveToNext()) {
            Cursor publi= sqldb.rawQuery("SELECT * FROM 'Documents' WHERE "+requete+"=? AND deletionPending='false' ORDER BY title",new String[]{child_cursor.getString(0)});
            while (publi.moveToNext()) {
                SuperPaperData paper= new SuperPaperData(superPaperData.trueParent, superPaperData.inflater, superPaperData.context, cloudManager, false);
                paper.pd= MendeleyDatabaseLoader.parseSQL(sqldb,publi,activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name),activity.getCloudType());
                listTitle.add(paper);
            }
            publi.close();
        }
        child_cursor.close();
        superPaperData.listDataChild.put(header, listTitle);
    }

    /**
     * Both cases open the database read-write, but from different local file names. If opening
     * fails, the error is shown to the user and sqldb is not reassigned.
     */
    @Override
    public void dbConnect() {
        //Open the database for everybody
        switch (activity.getCloudType()) {
            case MENDELEY:
                try {
                    sqldb = SQLiteDatabase.openDatabase(Util.getDatabasePath(activity) + "/" + activity.getString(R.string.mendeley_template_database_name), null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception e) {
                    activity.print("Unable to load the database: "+e.toString());
                    activity.alert(activity.getString(R.string.alert_error) + " " + e.toString());
                }
                break;
            default:
                try {
                    // This name is the same destination that tryWritingFile writes to, so a
                    // downloaded database is opened here.
                    sqldb = SQLiteDatabase.openDatabase(Util.getDatabasePath(activity) + "/" + Util.getString(activity, R.string.database_localname, R.string.folder_name), null, SQLiteDatabase.OPEN_READWRITE);
                } catch (Exception e) {
                    activity.print("Unable to load the database: " + e.toString());
                    activity.alert(activity.getString(R.string.alert_error) + " " + e.toString());
                }
                break;
        }
    }


    /**
     * Both cases set the same package name as the search key before downloadDatabase runs.
     */
    @Override
    public boolean retrieveDB(DatabaseRetriever dr,@Nullable CloudFile file) {
        switch(activity.getCloudType()) {
            case MENDELEY:
                dr.libraryPackageName=getString(R.string.library_package_name_mendeley);
                return downloadDatabase(dr,file);
            default:
                dr.libraryPackageName=getString(R.string.library_package_name_mendeley);
                return downloadDatabase(dr,file);
        }
    }

    @Override
    public boolean showSyncAlertDialog(){
        return false;
    }

    /**
     * Returns true only when a database file was fully downloaded. When the user is not signed in,
     * it starts the sign-in and returns false without touching dr. Any failure sets dr.errorMsg
     * and cancels dr.
     */
    public boolean downloadDatabase(DatabaseRetriever dr,@Nullable CloudFile file) {
        boolean found = false;
        boolean result = false;
        if (cloudManager.signInStatus != CloudManager.SignInStatus.SIGNED_IN) {
            cloudManager.signIn();
        } else {
            try {
                print("libraryPackageName: "+dr.libraryPackageName);
                // With no file given, the cloud is searched by package name. Each hit is tried in
                // turn until one is fully written locally.
                if(file==null) {//==Database Automatic retrieval===============
                    print("Mendeley: Automatic database retrieval");
                    List<CloudFile> paperFolder = cloudManager.searchFile(dr.libraryPackageName);
                    print("Nombre de fichiers trouvés: " + paperFolder.size());
                    if (paperFolder.size() > 0) {
                        for (int j = 0; j < paperFolder.size(); j++) {
                            print(paperFolder.get(j).filename);
                            print(paperFolder.get(j).parentPath);
                            print(paperFolder.get(j).path);
                            String parentPath = cloudManager.getRootPath(paperFolder.get(j));
                            String dbPath;
                            // The library path is the hit's root path without its last segment,
                            // plus the hit's file name. Example: root "/Apps/lib/x" and file "db"
                            // give "/Apps/lib/db".
                            if(parentPath.lastIndexOf("/") >= 0){
                                dbPath = parentPath.substring(0,parentPath.lastIndexOf("/")) + "/" + paperFolder.get(j).fileName();
                            }else{
                                dbPath = parentPath + "/" + paperFolder.get(j).fileName();
                            }
                            print("resultDB: " + dbPath);
                            // The remote database name is the login followed by the database name
                            // from the string resources.
                            String filepath = cloudManager.getDBFilePath(dbPath, getLogin()+getString(R.string.database_remotename_mendeley), paperFolder.get(j).path);
                            print("Filepath to download " + filepath);
                            print("path value " + paperFolder.get(j).path);
                            boolean[] outcome = tryWritingFile(dbPath, filepath, dr);
                            found = outcome[0];
                            result = outcome[1];
                            // The loop stops at the first candidate that downloaded completely;
                            // otherwise the flags of the last one tried are kept.
                            if(found==true && result==true) break;

                        }
                        if (!found) {
                            dr.errorMsg = getString(R.string.alert_nodatabase);
                            dr.cancel(true);
                        }
                    } else {
                        dr.errorMsg = getString(R.string.alert_nodatabase);
                        dr.cancel(true);
                    }
                }else{//==Database Manual Retrieval=====================
                    print("Mendeley: Manual Database retrieval");
                    String path;
                    if(file.parentPath()!=null) {
                        path=file.parentPath();

                    }else{
                        // Without a parent path, the root path of the chosen file is used as the
                        // library folder.
                        path=cloudManager.getRootPath(file);
                    }
                    // Stored without a trailing slash, as sync and the PDF downloads add "/<name>".
                    if(path.endsWith("/")) path=path.substring(0,path.length()-1);
                        // The chosen file's own path is downloaded; only the stored library path
                        // is derived from its folder.
                        boolean []outcome=tryWritingFile(path,file.path,dr);
                        found=outcome[0];
                        result=outcome[1];
                        if(found==false){
                            dr.errorMsg = getString(R.string.alert_nodatabase);
                            dr.cancel(true);
                        }
                }
            } catch (UserRecoverableAuthIOException e) {
                ThrowableExtension.printStackTrace(e);
                activity.startActivityForResult(e.getIntent(), 2);
                dr.errorMsg = getString(R.string.alert_need_googledrive_auth);
                dr.cancel(true);
                result = false;
            } catch (Exception e) {
                dr.errorMsg = getString(R.string.alert_databaseerror);
                ThrowableExtension.printStackTrace(e);
                dr.cancel(true);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns {found, result}; both are set only together, after the download finished and the
     * stream closed, so they are always equal. The library path is saved in settings before any
     * download is tried, so it changes even when the download fails.
     */
    public boolean[] tryWritingFile(String dbPath, String filepath, DatabaseRetriever dr){
        boolean found = false;
        boolean result = false;

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Library_fullpath", dbPath);//Update the path to the library
        editor.apply();
        // Allocate output streams so we can write the database, wherever it may
        print("tryWritingFile:dbPath: " + dbPath);
        print("tryWritingFile:filepath: " + filepath);

        String appPath =Util.getDatabasePath(activity);
        String dest_name = appPath + "/" + Util.getString(activity, R.string.database_localname, R.string.folder_name);
        File dest = new File(dest_name);
        // Any old local copy is deleted first. Afterwards the file can still exist only if the
        // delete failed, and then the download goes ahead only when syncSkipped is true.
        if (dest.exists()) {
            dest.delete();
        }
        FileOutputStream outputStream = null;
        File path = new File(appPath);
        if (!dest.exists() || activity.syncSkipped()) {
            if (!path.exists()) {
                path.mkdirs();
            }
            if (!dest.exists()) {
                try {
                    dest.createNewFile();
                } catch (IOException e) {
                    dr.errorMsg = e.toString();
                    dr.cancel(true);
                    Log.v("yoyo", "Hard time creating new file!!!!" + e.toString());
                    return new boolean[]{false,false};//Failed to create the local file
                }
            }
            try {
                outputStream = new FileOutputStream(dest);
                // The attempt time is recorded just before the transfer starts.
                dr.referenceDateAttempts = Util.getTimeStamp();

                cloudManager.downloadFile(filepath, outputStream);

            } catch (Exception e) {
                Log.v("yoyo", "problem: " + e.toString());
                ThrowableExtension.printStackTrace(e);
                try { outputStream.close(); } catch (Exception closing) { }
                outputStream = null;
                if (dest.exists()) {
                    dest.delete();
                }
            } finally {
                // A stream that is still set means the download finished; both flags become true
                // only if the close succeeds as well, otherwise the file is deleted.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                        Log.v("yoyo", "file closed");
                        result = true;
                        found = true;
                    } catch (IOException e) {
                        Log.v("yoyo", "other problem" + e.toString());
                        if (dest.exists()) {
                            dest.delete();
                        }
                    }

                } else {
                    print("outputStream==null");
                }
            }
        }
        return new boolean[]{found, result};
    }

    @Override
    public boolean finishDBretrieval(String appPath, String dest_name) {
        // Nothing to do here
        return true;
    }
    @Override
    public String pdfLocation(String path_to_db,String filename){
        // The loader's path is relative to the library folder ("Downloaded/<name>"); the downloader
        // asks for it under that folder and keeps the local copy under the same relative path.
        return filename;
    }

    @Override
    public int getCollectionStringID() {
        return R.string.collection_name_mendeley;
    }

    @Override
    public int getTagStringID() {
        return R.string.tag_name;
    }


}
