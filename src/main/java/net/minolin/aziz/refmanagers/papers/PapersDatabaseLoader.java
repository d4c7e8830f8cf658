/*
 * Reads a Papers library SQLite database into the inherited in-memory lists shown by the UI:
 * publications, authors, tags and a collection tree. Each getAll method first clears the lists it
 * owns and then refills them from one query, reporting progress as a stage number and a
 * percentage. The static parseSQL maps one Publication row to a PaperData and is also used by the
 * async article loader. It runs sub-queries for the journal, the tags and the attachment. Version
 * 2 databases key related rows by ROWID, while other versions use uuid, so several queries switch
 * on the version. Collections are walked recursively by findThemAll, which builds slash-separated
 * path headers.
 */
package net.minolin.aziz.refmanagers.papers;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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

public class PapersDatabaseLoader extends RefDatabaseLoader {

    public PapersDatabaseLoader(MainActivity activity, RefManager refManager, ProgressBar pb, TextView status,
                                ArrayList<PaperData> allPapers,
                                List<String> authorListDataHeader, List<String> authorListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> authorListDataChild,
                                List<String> tagListDataHeader, List<String> tagListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> tagListDataChild,
                                List<String> collectionListDataHeader, List<String> collectionHeaderUuid, HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild) {
        super(activity, refManager, pb, status, allPapers,
                authorListDataHeader, authorListDataHeaderFullName, authorListDataChild,
                tagListDataHeader, tagListDataHeaderFullName, tagListDataChild,
                collectionListDataHeader, collectionHeaderUuid, collectionListDataChild);
    }

    /**
     * Expects c to sit on a row from a SELECT * over Publication; fields absent from the database
     * get defaults such as "Unknown", "" or "1900".
     */
    public static PaperData parseSQL(Activity activity, SQLiteDatabase sqldb, final Cursor c, String app_folder, final int PAPERS_VERSION, CloudManager.Type cloud_type) {
        final PaperData result = new PaperData();
        result.uuid = c.getString(c.getColumnIndex("uuid"));
        final String curObjId = c.getString(c.getColumnIndex("ROWID"));
        // Version 2 stores the journal name in bundle_string; other versions store in bundle the
        // uuid of another Publication row whose title is the journal name.
        switch (PAPERS_VERSION){
            case 2:
                if (c.getString(c.getColumnIndex("bundle_string")) == null)
                    result.journal = "Unknown";
                else
                    result.journal = c.getString(c.getColumnIndex("bundle_string"));
                break;
            case 3:
                if (c.getString(c.getColumnIndex("bundle")) == null)
                    result.journal = "Unknown";
                else{
                    final Cursor journalCursor = sqldb.rawQuery("SELECT title FROM 'Publication' WHERE uuid=?", new String[]{c.getString(c.getColumnIndex("bundle"))});
                    journalCursor.moveToNext();
                    // The getCount check keeps getString from reading when the uuid matched no
                    // row.
                    if (journalCursor.getCount() > 0 && !journalCursor.isNull(0))
                        result.journal = journalCursor.getString(0);
                    else
                        result.journal = "Unknown";
                    journalCursor.close();
                }
                break;
            default:
                if (c.getString(c.getColumnIndex("bundle")) == null)
                    result.journal = "Unknown";
                else{
                    final Cursor journalCursor = sqldb.rawQuery("SELECT title FROM 'Publication' WHERE uuid=?", new String[]{c.getString(c.getColumnIndex("bundle"))});
                    journalCursor.moveToNext();
                    if (journalCursor.getCount() > 0 && !journalCursor.isNull(0))
                        result.journal = journalCursor.getString(0);
                    else
                        result.journal = "Unknown";
                    journalCursor.close();
                }
        }

        result.label = c.getInt(c.getColumnIndex("label"));
        result.rating = c.getInt(c.getColumnIndex("rating"));
        result.flag = c.getInt(c.getColumnIndex("flagged")) > 0;
        c.getString(c.getColumnIndex("keyword_string"));

        // KeywordItem.object_id holds the publication ROWID in version 2 and its uuid otherwise,
        // and keyword_id matches the keyword key of the same kind.
        final String kuuid = (PAPERS_VERSION == 2)?"k.ROWID":"k.uuid";
        final Cursor tagCursor = sqldb.rawQuery("SELECT name FROM 'Keyword' k  INNER JOIN KeywordItem ki ON ki.keyword_id="+kuuid+"  WHERE k.is_mine=1 AND ki.object_id=?", new String[]{(PAPERS_VERSION == 2)?curObjId:result.uuid});

        result.tags = new ArrayList<>();
        while(tagCursor.moveToNext()){
            // Trimming and lowercasing make " ML " and "ml" the same tag.
            result.tags.add(tagCursor.getString(0).trim().toLowerCase());
        }
        tagCursor.close();

        result.citekey = c.getString(c.getColumnIndex("citekey"));
        if (result.citekey == null) result.citekey = "aa";
        result.doi = c.getString(c.getColumnIndex("doi"));
        if (result.doi == null) result.doi = "";
        result.title = c.getString(c.getColumnIndex("title"));
        // getColumnIndex returns -1 when the column is absent, so attributed_title is read only on
        // schemas that have it.
        if (result.title == null && c.getColumnIndex("attributed_title") > -1){
            result.title = c.getString(c.getColumnIndex("attributed_title"));
        }
        if (result.title == null)
            result.title = "Unknown";
        String authorString = c.getString(c.getColumnIndex("author_year_string"));

        result.imported_date = c.getDouble(c.getColumnIndex("imported_date"));
        result.lastread_date = c.getDouble(c.getColumnIndex("lastread_date"));

        // For "Smith et al. (2010)" the author becomes "Smith et al." (the space before "(" is
        // dropped) and the year becomes "2010". A string that starts with "(" or has none falls
        // back to year "1900".
        if (authorString != null && authorString.indexOf("(") > 0) {
            result.author = authorString.substring(0, authorString.indexOf("(") - 1);
            result.year = authorString.substring(authorString.indexOf("(") + 1, authorString.indexOf(")"));
        } else {
            if (authorString == null) authorString = "Unknown";
            result.author = authorString;
            result.year = "1900";
        }
        // Each Citekey input falls back to the parsed author or title when its dedicated column is
        // null.
        String citekey_base = (c.getString(c.getColumnIndex("citekey_base")) == null) ? result.author : c.getString(c.getColumnIndex("citekey_base"));
        String canonical_title = (c.getString(c.getColumnIndex("canonical_title")) == null) ? result.title : c.getString(c.getColumnIndex("canonical_title"));
        result.citekey = Citekey.get(citekey_base, result.year, result.doi, canonical_title);

        final String pdfId = (PAPERS_VERSION == 2)?curObjId:result.uuid;
        // Only PDF files and Papers HTML snapshots count as attachments.
        final Cursor pdfCursor = sqldb.rawQuery("SELECT path, mime_type FROM 'PDF' WHERE object_id=? AND  (mime_type='application/pdf' OR mime_type='application/vnd.mekentosj.papers3.html') ", new String[]{pdfId});
        pdfCursor.moveToNext();
        if (pdfCursor.getCount() > 0) {
            // With several attachments and a non-PDF first row, the second row is taken, so rows
            // [html, pdf] yield the PDF.
            if(pdfCursor.getCount() != 1 && !pdfCursor.getString(1).equals("application/pdf")) pdfCursor.moveToNext();

            // For cloud libraries a file counts as downloaded only if it exists under app_folder;
            // local libraries always count it as present.
            if(cloud_type != CloudManager.Type.LOCAL){
                final File file = new File(app_folder + "/" + pdfCursor.getString(0));
                result.pdfDownloaded = file.exists();
            }else{
                result.pdfDownloaded = true;
            }

            result.pdfAvailable = true;
            result.filepath = pdfCursor.getString(0);
        } else {
            result.pdfAvailable = false;
            result.filepath = "";
        }

        pdfCursor.close();
        result.isStandAloneFile = true;

        result.type = "attachment";
        return result;
    }

    @Override
    public void getAllPapers(String filterQuery) {
        if(pb!= null) pb.setProgress(0);
        allPapers.clear();
        Cursor c;

        // filterQuery is spliced after the fixed conditions, so it must be empty or begin with
        // AND. Rows come newest-imported first.
        c = refManager.sqldb.rawQuery("SELECT * FROM 'Publication' WHERE title <> 'Settings' AND (type>=0 OR type=-1000) AND marked_deleted=0 AND manuscript=0 AND read_status<>3 " + filterQuery + " ORDER BY imported_date DESC", null);
        totalSQLCount = c.getCount();
        int i = 0;
        while (c.moveToNext()) {
            PaperData pd = parseSQL(activity,refManager.sqldb, c, activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name), activity.getPapersVersion().value, activity.getCloudType());

            if(activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked() && Connectivity.isConnectedFast(activity) && pd.doi != null && !pd.doi.equals("")){
                pd.altmetric_json = Util.getJSON("http://api.altmetric.com/v1/doi/"+pd.doi+"?key=YOUR_ALTMETRIC_API_KEY");
                if(pd.altmetric_json != null)
                    try {
                        pd.altmetric_score = (float)pd.altmetric_json.getDouble("score");
                    } catch (JSONException e) {e.printStackTrace();}
            }

            allPapers.add(pd);
            i++;
            // Stage 0 fills the first band of 100/queryCount points; with queryCount 4, row 10 of
            // 40 gives 25*10/40 = 6. An empty result skips the loop, so totalSQLCount is never a
            // divisor when it is zero.
            publishProgress(0, (100 / queryCount * i / totalSQLCount));
        }
        c.close();
    }

    @Override
    public void getAllAuthors(String searchKeywords) {
        // Clear
        authorListDataHeader.clear();
        authorListDataChild.clear();
        authorListDataHeaderFullName.clear();

        // Get Entries
        Cursor header_cursor;
        int sqlCount;

        // A non-empty search such as " Ann " becomes the bound pattern "%ann%", and searchKeywords
        // is reused as the SQL fragment. An empty search adds nothing and passes null arguments.
        String[] searchArgs = null;
        if(!searchKeywords.equals("")) {
            searchArgs = new String[]{"%"+searchKeywords.trim().toLowerCase()+"%"};
            searchKeywords = "AND lower(standard_name) LIKE ?";
        }

        header_cursor = refManager.sqldb.rawQuery("SELECT standard_name, publication_count, fullname FROM 'Author' WHERE publication_count>0 " + searchKeywords + " ORDER BY standard_name", searchArgs);
        sqlCount = header_cursor.getCount(); // Get total number of entry
        int i = 0; // counter
        while (header_cursor.moveToNext()) {
            authorListDataHeader.add(header_cursor.getString(header_cursor.getColumnIndex("standard_name"))); // Add Entry Header
            String fullname =  header_cursor.getString(header_cursor.getColumnIndex("fullname")); // Get Entry Fullname
            authorListDataHeaderFullName.add(fullname); // Add Entry Fullname to main list
            // Only authors with a full name get a child list; the others still get a header.
            if (fullname != null)
                authorListDataChild.put(authorListDataHeader.get(authorListDataHeader.size() - 1), new ArrayList<>()); // Init an ArrayList when the Entry has a Fullname
            i++;
            // Authors fill the second band: with queryCount 4, row 5 of 20 gives 25 + 25*5/20 =
            // 31.
            publishProgress(1, (100 / queryCount) + (100 / queryCount * i / sqlCount)); // Update Progressbar
        }
        header_cursor.close();
        // Reports stage 2 at 99 once the author lists are complete.
        publishProgress(2, 99);

    }

    @Override
    public void getAllCollections(String filterQuery) {
        collectionListDataHeader.clear();
        collectionListDataChild.clear();
        collectionHeaderUuid.clear();

        // The row named COLLECTIONS is the root whose id is the parent of every top-level
        // collection. Version 2 uses ROWID and other versions use uuid.
        Cursor precursor = refManager.sqldb.rawQuery("SELECT * FROM 'Collection' WHERE name='COLLECTIONS'", null);
        precursor.moveToNext();
        String preId = precursor.getString(precursor.getColumnIndex(((activity.getPapersVersion() == RefManager.Version.PAPERS2) ? "ROWID" : "uuid")));
        precursor.close();

        String[] collectionArgs = new String[]{preId};
        // The name filter is bound as a LIKE pattern and applies only to top-level collections.
        // findThemAll fetches children without it and without the editable condition.
        if(!filterQuery.equals("")) {
            collectionArgs = new String[]{preId, "%"+filterQuery.trim().toLowerCase()+"%"};
            filterQuery = "AND lower(name) LIKE ?";
        }

        Cursor children = refManager.sqldb.rawQuery("SELECT * FROM 'Collection' WHERE editable=1 AND parent=? " + filterQuery + " ORDER BY type, LOWER(name)", collectionArgs);
        // An empty prefix makes top-level headers look like "Work/".
        findThemAll(children, "");

        children.close();
    }

    @Override
    public void getAllTags(String searchKeywords) {
        // Clear
        tagListDataHeader.clear();
        tagListDataChild.clear();
        tagListDataHeaderFullName.clear();

        // Get Entries
        Cursor header_cursor;
        int sqlCount;

        String[] searchArgs = null;
        if(!searchKeywords.equals("")) {
            searchArgs = new String[]{"%"+searchKeywords.trim().toLowerCase()+"%"};
            searchKeywords = "AND lower(name) LIKE ?";
        }

        header_cursor = refManager.sqldb.rawQuery("SELECT name FROM 'Keyword' WHERE is_mine=1 "+searchKeywords+" ORDER BY name", searchArgs);
        sqlCount = header_cursor.getCount(); // Get total number of entry

        int i = 0; // counter
        while (header_cursor.moveToNext()) {
            tagListDataHeader.add(header_cursor.getString(header_cursor.getColumnIndex("name"))); // Add Entry Header
            // Tags have no separate full name, so the header and the full name are the same value.
            String fullname =  header_cursor.getString(header_cursor.getColumnIndex("name")); // Get Entry Fullname
            tagListDataHeaderFullName.add(fullname); // Add Entry Fullname to main list
            if (fullname != null)
                tagListDataChild.put(tagListDataHeader.get(tagListDataHeader.size() - 1), new ArrayList<>()); // Init an ArrayList when the Entry has a Fullname
            i++;
            // Uses the same band formula as the author query, under stage 3.
            publishProgress(3, (100 / queryCount) + (100 / queryCount * i / sqlCount)); // Update Progressbar
        }
        header_cursor.close();
        publishProgress(3, 99);
    }

    /**
     * Walks depth first, adding each collection before its descendants. The header path joins the
     * ancestor names with a trailing "/", e.g. "Work/Drafts/". The header and uuid lists stay
     * index-aligned, and each level opens one cursor that is closed after its recursion returns.
     */
    public void findThemAll(Cursor c, String treeList) {
        String columName;
        // Get Columname according to PapersVersion
        if (activity.getPapersVersion() == RefManager.Version.PAPERS2)
            columName = "ROWID";
        else
            columName = "uuid";

        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("name"));

            // columName gives ROWID for version 2 and uuid otherwise, matching what
            // Collection.parent refers to.
            String uuid = c.getString(c.getColumnIndex(columName));
            collectionListDataHeader.add(treeList + name + "/");
            collectionHeaderUuid.add(uuid);
            Cursor child = refManager.sqldb.rawQuery("SELECT * FROM Collection WHERE parent=?", new String[]{uuid});
            findThemAll(child, treeList + name + "/");
            child.close();
            // The child map entry is added only after all of this collection's descendants have
            // been recorded.
            collectionListDataChild.put(treeList + name + "/", new ArrayList<>());
        }
    }
}
