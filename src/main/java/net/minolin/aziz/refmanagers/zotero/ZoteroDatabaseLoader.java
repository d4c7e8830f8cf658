/*
 * Loads a reference library from an SQLite database into the shared lists and maps inherited from
 * RefDatabaseLoader: papers, authors, tags and a collection tree. getAllPapers runs one query for
 * the top-level items and hands each row to parseSQL, which reads the item type, dispatches to
 * parseNote, parseAttachment or parseDocument, and then adds tags. Authors, tags and collections
 * each fill a header list, a parallel name or ID list, and a map from header to an empty child
 * list. Each getAll method clears its own containers before filling them, and the paper, author
 * and tag loaders report progress through publishProgress. Several queries try one table or column
 * name and, if that throws, rerun against an alternative name.
 */
package net.minolin.aziz.refmanagers.zotero;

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
import net.minolin.aziz.ui.fragments.data.AttachmentData;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;
import net.minolin.util.Util;
import net.minolin.util.net.Connectivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database-specific loader that fills the containers held by RefDatabaseLoader, reading through
 * refManager.sqldb, which must already be open before any getAll method runs.
 */
public class ZoteroDatabaseLoader extends RefDatabaseLoader {

    /**
     * Passes every container and UI widget straight to the superclass, so this class and its
     * caller share the same list and map instances.
     */
    public ZoteroDatabaseLoader(MainActivity activity, RefManager refManager, ProgressBar pb, TextView statusLabel, ArrayList<PaperData> allPapers, List<String> authorListDataHeader, List<String> authorListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> authorListDataChild, List<String> tagListDataHeader, List<String> tagListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> tagListDataChild, List<String> collectionListDataHeader, List<String> collectionHeaderUuid, HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild) {
        super(activity, refManager, pb, statusLabel, allPapers, authorListDataHeader, authorListDataHeaderFullName, authorListDataChild, tagListDataHeader, tagListDataHeaderFullName, tagListDataChild, collectionListDataHeader, collectionHeaderUuid, collectionListDataChild);
    }

    @Override
    public void getAllPapers(String query) {
        // Progress is reset only when a progress bar was supplied; a null bar is allowed.
        if (pb != null) pb.setProgress(0);
        allPapers.clear();
        // Keeps items that have an itemData row with field 110 and that are either of a type
        // outside 1 and 14 or a top-level attachment or note, excluding deleted items. The union
        // then adds top-level notes that are not attachments, whether or not they have that field,
        // and UNION also drops duplicate rows.
        String sql = " select its.itemID, its.key, its.dateAdded, itype.typeName from items its " +
                "          inner join itemData id " +
                "           on its.itemID=id.itemID " +
                "          inner join itemTypesCombined itype " +
                "         on its.itemTypeID=itype.itemTypeID " +
                "          where id.fieldID=110 " +
                "           and its.itemID in " +
                "               (SELECT itemID FROM 'items' WHERE itemTypeID  NOT IN (1, 14) " +
                "                UNION " +
                "                SELECT it.itemID FROM 'items' it " +
                "                  INNER JOIN itemAttachments ita " +
                "                  ON ita.itemID=it.itemID " +
                "                WHERE ita.parentItemID IS NULL " +
                "                UNION " +
                "                SELECT it2.itemID FROM 'items' it2 " +
                "                  INNER JOIN itemNotes itn " +
                "                  ON itn.itemID=it2.itemID " +
                "                WHERE itn.parentItemID IS NULL " +
                "               ) " +
                "           and its.itemID not in (select itemID from deletedItems) " +
                "     union " +
                "   select it3.itemID, it3.key, it3.dateAdded, itype.typeName from 'items' it3 " +
                "  inner join itemNotes itn2 " +
                "  on it3.itemID=itn2.itemID " +
                "         inner join itemTypesCombined itype " +
                "         on it3.itemTypeID=itype.itemTypeID " +
                "   where itn2.parentItemID is null and it3.itemID not in (select itemID from itemAttachments) " +
                "  and it3.itemID not in (select itemID from deletedItems)";
        Cursor c;
        try {
            c = refManager.sqldb.rawQuery(sql, null);
        } catch (Exception e) {
            // Older Zotero schemas name the parent column sourceItemID
            c = refManager.sqldb.rawQuery(sql.replaceAll("parentItemID", "sourceItemID"), null);
        }
        // The row count is taken before iterating because it is the denominator of the progress
        // fraction. An empty result skips the loop, so no division by zero happens here.
        totalSQLCount = c.getCount();
        int i = 0;
        while (c.moveToNext()) {
            // Builds the local app folder, the database path, the cloud PDF folder (empty when the
            // setting is missing) and the cloud type for every row, and parseSQL uses them to
            // resolve attachment paths and check whether files are downloaded.
            PaperData pd = parseSQL(refManager.sqldb, c,
                    activity.getAppFilesDir() + "/" + activity.getString(R.string.folder_name),
                    activity.getDBPath(),
                    activity.settings.getString("CLOUD_PDF_FOLDER_PATH", ""),
                    activity.getCloudType());
            // The remote score is fetched only when altmetric sorting and display are both on, the
            // connection is fast, and the paper has a non-empty DOI, so offline or DOI-less papers
            // keep their default score.
            if (activity.isSortTypeAltmetric() && activity.isShowAltmetricChecked() && Connectivity.isConnectedFast(activity) && pd.doi != null && !pd.doi.equals("")) {
                pd.altmetric_json = Util.getJSONAsync("http://api.altmetric.com/v1/doi/" + pd.doi + "?key=YOUR_ALTMETRIC_API_KEY", pd);
                if (pd.altmetric_json != null) {
                    try {
                        // The score is read only when the fetch returned JSON. A missing or
                        // non-numeric "score" key is logged and leaves altmetric_score unchanged.
                        pd.altmetric_score = (float) pd.altmetric_json.getDouble("score");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            allPapers.add(pd);
            i++;
            // Maps this loop to the first slice of the bar. For example, if queryCount were 4, the
            // slice is 100/4 = 25, and row 10 of 50 reports 25*10/50 = 5.
            publishProgress(0, (100 / queryCount) * i / totalSQLCount);
        }
        c.close();
    }

    @Override
    public void getAllAuthors(String query) {
        authorListDataHeader.clear();
        authorListDataChild.clear();
        authorListDataHeaderFullName.clear();

        String[] args = null;
        // An empty query means no filter. Otherwise the term is trimmed and lowercased, wrapped in
        // % for a substring match, and bound as a parameter. The query variable is reused to hold
        // the WHERE clause, so " Smi " becomes the argument "%smi%".
        if (!query.equals("")) {
            args = new String[]{"%" + query.trim().toLowerCase() + "%"};
            query = "WHERE lower(lastName) LIKE ?";
        }
        Cursor header_cursor;
        try {
            // If the creators query throws, the same columns are read from creatorData with the
            // same filter and argument.
            header_cursor = refManager.sqldb.rawQuery("SELECT lastName, firstName FROM 'creators' " + query + " ORDER BY lastName", args);
        } catch (Exception e) {
            header_cursor = refManager.sqldb.rawQuery("SELECT lastName, firstName FROM 'creatorData' " + query + " ORDER BY lastName", args);
        }
        if (header_cursor != null) {
            String fullname;
            int i = 0;
            int sqlCount = header_cursor.getCount();
            while (header_cursor.moveToNext()) {
                fullname = header_cursor.getString(header_cursor.getColumnIndex("lastName"));
                // The first name is appended only when non-empty, giving "Doe, Jane" or just
                // "Doe".
                if (!header_cursor.getString(header_cursor.getColumnIndex("firstName")).equals("")) {
                    fullname += ", " + header_cursor.getString(header_cursor.getColumnIndex("firstName"));
                }
                // The header list and the full-name list get the same string at the same index,
                // unlike tags, where the header carries color markup.
                authorListDataHeader.add(fullname);
                authorListDataHeaderFullName.add(fullname);
                if (fullname != null) {
                    // The map is keyed by the header just added. A repeated name adds a second
                    // header entry but reuses the same key, so its child list is replaced with a
                    // fresh empty one.
                    authorListDataChild.put(authorListDataHeader.get(authorListDataHeader.size() - 1), new ArrayList<PaperData>());
                }
                i++;
                // Second progress slice: with queryCount 4, this runs from 25 + 25*1/sqlCount up
                // to 50 as i reaches sqlCount.
                publishProgress(1, 100 / queryCount + (100 / queryCount) * i / sqlCount);
            }
            header_cursor.close();
            publishProgress(2, 99);
        }
    }

    @Override
    public void getAllCollections(String query) {
        collectionListDataHeader.clear();
        collectionListDataChild.clear();
        collectionHeaderUuid.clear();
        String[] args = null;
        // The name filter goes into an AND clause because the base query already has a WHERE; it
        // restricts only the top-level collections, since findThemAll queries children unfiltered.
        if (!query.equals("")) {
            args = new String[]{"%" + query.trim().toLowerCase() + "%"};
            query = "AND lower(collectionName) LIKE ?";
        }
        Cursor children = refManager.sqldb.rawQuery("SELECT * FROM 'collections' WHERE parentCollectionID IS NULL " + query + " ORDER BY libraryID, lower(collectionName)", args);
        // The top-level collections start the recursive walk with an empty path prefix, so their
        // headers look like "Name/".
        findThemAll(children, "");
        children.close();

    }

    @Override
    public void getAllTags(String query) {
        tagListDataHeader.clear();
        tagListDataChild.clear();
        tagListDataHeaderFullName.clear();

        JSONArray colorArray = null;
        String[] args = null;
        if (!query.equals("")) {
            args = new String[]{"%" + query.trim().toLowerCase() + "%"};
            query = "WHERE lower(name) LIKE ?";
        }

        // If the tag query throws, the cursor stays null, and the cleared tag containers are left
        // empty with no color lookup.
        Cursor header_cursor = null;
        try {
            header_cursor = refManager.sqldb.rawQuery("SELECT name FROM 'tags' " + query + " ORDER BY name", args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (header_cursor != null) {
            // Tag colors come from the first row of the tagColors setting, parsed as a JSON array
            // of objects with "name" and "color". They are also passed to the activity so other
            // screens can use them.
            Cursor color_cursor = refManager.sqldb.rawQuery("SELECT value FROM 'syncedSettings' WHERE setting='tagColors'", null);
            if (color_cursor.getCount() > 0) {
                color_cursor.moveToNext();
                String tagColors = color_cursor.getString(0);
                try {
                    colorArray = new JSONArray(tagColors);
                    if (colorArray != null) activity.setTagColors(colorArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            color_cursor.close();
            String fullname;
            int i = 0;
            int sqlCount = header_cursor.getCount();
            while (header_cursor.moveToNext()) {
                fullname = header_cursor.getString(header_cursor.getColumnIndex("name"));
                // Tags without a color entry default to this gray. The first array entry whose
                // name matches wins, and an entry that fails to parse is logged and skipped
                // without ending the search.
                String colorName = "#444444";
                if (colorArray != null) {
                    for (int objIndex = 0; objIndex < colorArray.length(); objIndex++) {
                        try {
                            JSONObject obj = colorArray.getJSONObject(objIndex);
                            if (obj.getString("name").equals(fullname)) {
                                colorName = obj.getString("color");
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The header embeds the color as markup, for example
                // "urgent<color>#ff0000</color>", while the full-name list keeps the bare "urgent"
                // at the same index. The child map is keyed by the marked-up header.
                tagListDataHeader.add(fullname + "<color>" + colorName + "</color>");
                tagListDataHeaderFullName.add(fullname);
                if (fullname != null) {
                    tagListDataChild.put(tagListDataHeader.get(tagListDataHeader.size() - 1), new ArrayList<PaperData>());
                }
                i++;
                publishProgress(3, 100 / queryCount + (100 / queryCount) * i / sqlCount);
            }
            header_cursor.close();
            // Unlike the author loader, which finishes with step 2, the closing report here reuses
            // step 3.
            publishProgress(3, 99);
        }
    }

    /**
     * Walks collections depth-first in pre-order. Each collection's header is added before its
     * children are queried, so a parent always precedes its descendants in the header list, and
     * the parallel ID list stays index-aligned with it.
     */
    public void findThemAll(Cursor c, String treeList) {
        while (c.moveToNext()) {
            String name = c.getString(c.getColumnIndex("collectionName"));
            String uuid = c.getString(c.getColumnIndex("collectionID"));
            // The header is the full slash-separated path: a child "B" of top-level "A" becomes
            // "A/B/", and that path is passed as the prefix for B's own children.
            collectionListDataHeader.add(treeList + name + "/");
            collectionHeaderUuid.add(uuid);

            // The collectionID just read is the parent key for the next level. Each level opens
            // its own cursor and closes it after the recursion returns, so the caller's cursor is
            // never reused.
            Cursor child = refManager.sqldb.rawQuery("SELECT * FROM 'collections' WHERE parentCollectionID=? ORDER BY libraryID, lower(collectionName)", new String[]{uuid});
            findThemAll(child, treeList + name + "/");
            child.close();

            // The empty child list is registered only after the whole subtree has been walked,
            // keyed by the same path string as the header.
            collectionListDataChild.put(treeList + name + "/", new ArrayList<SuperPaperData>());
        }
    }

    /**
     * Fills a standalone note from itemNotes. When no note row exists, the title and content stay
     * unset, but year, author and journal are still filled.
     */
    public static PaperData parseNote(SQLiteDatabase sqldb, PaperData result) {
        Cursor dataValue = sqldb.rawQuery("SELECT note, title FROM itemNotes WHERE itemID=?", new String[]{result.uuid});
        if(dataValue != null && dataValue.getCount() > 0) {
            dataValue.moveToNext();
            result.title = dataValue.getString(1);
            result.noteContent = dataValue.getString(0);
        }
        dataValue.close();
        // The year is taken from the text of the imported_date double: 2016.0 becomes "2016.0",
        // whose first four characters are "2016".
        result.year = String.valueOf(result.imported_date).substring(0, 4);
        result.author = "Me";
        result.journal = "Zotero Notes";
        return result;
    }

    /**
     * Fills a standalone attachment. Its title and file path come from one joined row, keyed by
     * result.uuid, and the item key becomes the storage subfolder.
     */
    public static PaperData parseAttachment(SQLiteDatabase sqldb, PaperData result, String KEY, String app_folder, String dbPath, String cloudPdfDir, CloudManager.Type cloud_type) {
        result.year = "";
        result.author = "";
        result.journal = "";
        Cursor dataValues = sqldb.rawQuery("SELECT idv.value, ita.path FROM 'itemDataValues' idv " +
                "INNER JOIN 'itemData' id " +
                "ON id.valueID=idv.valueID " +
                "INNER JOIN 'itemAttachments' ita " +
                "ON ita.itemID=id.itemID " +
                "WHERE id.fieldID=110 and id.itemID=?", new String[]{result.uuid});
        if (dataValues != null && dataValues.getCount() > 0) {
            dataValues.moveToNext();
            result.title = dataValues.getString(0);
            if (dataValues.getString(1) != null) {
                String pathString = dataValues.getString(1);
                String realPath;
                // Path prefixes are rewritten to real locations. "storage:a.pdf" with key K
                // becomes dbPath + "/storage/K/a.pdf", and any other path has "attachments:"
                // replaced by the cloud PDF folder.
                if (pathString.startsWith("storage")) {
                    realPath = pathString.replace("storage:", dbPath + "/storage/" + KEY + "/");
                } else {
                    realPath = pathString.replace("attachments:", cloudPdfDir + "/");
                }

                // With a cloud back end, the file counts as downloaded only if it exists under the
                // app folder. A LOCAL library is assumed to have every file present.
                if (cloud_type != CloudManager.Type.LOCAL) {
                    File file = new File(app_folder + "/" +  realPath);
                    result.pdfDownloaded = file.exists();
                } else {
                    result.pdfDownloaded = true;
                }
                result.pdfAvailable = true;
                result.filepath = realPath;
            } else {
                result.pdfAvailable = false;
                result.pdfDownloaded = false;
                result.filepath = "";
            }
        }
        dataValues.close();
        Cursor dataNotes = sqldb.rawQuery("SELECT note, title FROM itemNotes WHERE itemID=?", new String[]{result.uuid});
        // When the item also has note text, the attachments list is built with this item itself
        // first and then a note entry carrying the same text. The text is copied into noteContent
        // on the paper too.
        if (dataNotes != null && dataNotes.getCount() > 0) {
            AttachmentData selfData = new AttachmentData();
            selfData.title = result.title;
            selfData.pdfDownloaded = result.pdfDownloaded;
            selfData.pdfAvailable = result.pdfAvailable;
            selfData.filepath = result.filepath;
            selfData.type = AttachmentData.Type.ATTACHMENT;
            result.attachments = new ArrayList<>();
            result.attachments.add(selfData);
            dataNotes.moveToNext();
            result.noteContent = dataNotes.getString(0);
            AttachmentData noteData = new AttachmentData();
            noteData.title = dataNotes.getString(1);
            noteData.noteContent = dataNotes.getString(0);
            noteData.type = AttachmentData.Type.NOTE;
            result.attachments.add(noteData);
        }
        dataNotes.close();
        return result;
    }

    /**
     * Reads every field of a regular item by field name, then its first author, its child
     * attachments and its child notes, in that order.
     */
    public static PaperData parseDocument(SQLiteDatabase sqldb, PaperData result, String app_folder, String dbPath, String cloudPdfDir, CloudManager.Type cloud_type) {
        Cursor dataValues = sqldb.rawQuery("select idv.value, fc.fieldName from itemDataValues idv " +
                "inner join itemData id " +
                "on idv.valueID=id.valueID " +
                "inner join fieldsCombined fc " +
                "on fc.fieldID=id.fieldID " +
                "where id.itemID=?", new String[]{result.uuid});
        while (dataValues.moveToNext()) {
            String value = dataValues.getString(0);
            switch (dataValues.getString(1)) {
                case "date":
                    // The year is the first four characters of the stored date, so "2019-05-01
                    // ..." gives "2019".
                    result.year = value.substring(0, 4);
                    break;
                case "title":
                    result.title = value;
                    break;
                // publicationTitle and bookTitle both fill journal; if an item has both, the one
                // read later wins.
                case "publicationTitle":
                    result.journal = value;
                    break;
                case "DOI":
                    result.doi = value;
                    break;
                case "bookTitle":
                    result.journal = value;
                    break;
            }
        }
        dataValues.close();
        // Missing fields get placeholders so later display code sees non-null strings.
        if (result.title == null) result.title = "Unknown";
        if (result.journal == null) result.journal = "Unknown";
        if (result.year == null) result.year = "N/A";

        // Only the creator at orderIndex 0 is fetched. Its last name is looked up in creators, or,
        // if that query throws, in creatorData joined through creators.
        Cursor dataAuthor = sqldb.rawQuery("SELECT creatorID FROM 'itemCreators' WHERE itemID=? AND orderIndex='0'", new String[]{result.uuid});
        try {
            if (dataAuthor != null && dataAuthor.getColumnCount() > 0 && dataAuthor.getCount() > 0) {
                dataAuthor.moveToNext();
                String creatorID = dataAuthor.getString(0);
                dataAuthor.close();
                Cursor dataAuthorName;
                try {
                    dataAuthorName = sqldb.rawQuery("SELECT lastName FROM 'creators' WHERE creatorID=?", new String[]{creatorID});
                } catch (Exception e) {
                    dataAuthorName = sqldb.rawQuery("SELECT cD.lastName FROM 'creatorData' cD INNER JOIN 'creators' cr ON cr.creatorDataID=cD.creatorDataID WHERE cr.creatorID=?", new String[]{creatorID});
                }
                if (dataAuthorName != null && dataAuthorName.getColumnCount() > 0 && dataAuthorName.getCount() > 0) {
                    dataAuthorName.moveToNext();
                    result.author = dataAuthorName.getString(0);
                }
                dataAuthorName.close();
            } else {
                dataAuthor.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // Any found author gets " et al." appended even when there is only one creator, so "Smith"
        // becomes "Smith et al.". With no author, the value is "Unknown".
        result.author = result.author == null ? "Unknown" : result.author + " et al.";

        Cursor dataAttachment;
        try {
            // Child attachments are found through parentItemID, falling back to sourceItemID when
            // the first query throws; deleted attachments are excluded either way.
            dataAttachment = sqldb.rawQuery("SELECT ia.itemID, ia.path, it.key FROM 'itemAttachments' ia " +
                    " inner join 'items' it " +
                    " on it.itemID=ia.itemID" +
                    " WHERE ia.parentItemID=? AND ia.itemID NOT IN (select itemID from deletedItems)", new String[]{result.uuid});
        } catch (Exception e) {
            dataAttachment = sqldb.rawQuery("SELECT ia.itemID, ia.path, it.key FROM 'itemAttachments' ia " +
                    " inner join 'items' it " +
                    " on it.itemID=ia.itemID" +
                    " WHERE ia.sourceItemID=? AND ia.itemID NOT IN (SELECT itemID from deletedItems)", new String[]{result.uuid});
        }
        if (dataAttachment != null && dataAttachment.getCount() > 0) {
            result.attachments = new ArrayList<>();
            while (dataAttachment.moveToNext()) {
                AttachmentData attachment = new AttachmentData();
                // The paper's title is a default that the attachment's own title overrides below
                // when one exists.
                attachment.title = result.title;
                attachment.type = AttachmentData.Type.ATTACHMENT;
                attachment.uuid = dataAttachment.getString(0);
                // Each attachment's own item key, not the parent's, names its storage subfolder.
                String realKEY = dataAttachment.getString(2);
                if (dataAttachment.getString(1) != null) {
                    String pathString = dataAttachment.getString(1);
                    String realPath;
                    if (pathString.startsWith("storage")) {
                        realPath = pathString.replace("storage:", dbPath + "/storage/" + realKEY + "/");
                    } else {
                        realPath = pathString.replace("attachments:", cloudPdfDir + "/");
                    }

                    if (cloud_type != CloudManager.Type.LOCAL) {
                        File file = new File(app_folder + "/" + realPath);
                        attachment.pdfDownloaded = file.exists();
                    } else {
                        attachment.pdfDownloaded = true;
                    }
                    attachment.pdfAvailable = true;
                    attachment.filepath = realPath;
                } else {
                    // No file path: the attachment is a link, its URL is field 1
                    Cursor atmtDataCursor = sqldb.rawQuery("SELECT value FROM 'itemDataValues' idv INNER JOIN 'itemData' id ON idv.valueID=id.valueID WHERE id.fieldID=1 AND id.itemID=?", new String[]{attachment.uuid});
                    if (atmtDataCursor != null && atmtDataCursor.getCount() > 0) {
                        atmtDataCursor.moveToNext();
                        attachment.type = AttachmentData.Type.URL;
                        attachment.url = atmtDataCursor.getString(0);
                    }
                    atmtDataCursor.close();
                }
                // An attachment title comes from the row stored under field 110 for the
                // attachment's own ID.
                Cursor atmtTitleCursor = sqldb.rawQuery("SELECT value FROM 'itemDataValues' idv INNER JOIN 'itemData' id ON idv.valueID=id.valueID WHERE id.fieldID=110 AND id.itemID=?", new String[]{attachment.uuid});
                if (atmtTitleCursor != null && atmtTitleCursor.getCount() > 0) {
                    atmtTitleCursor.moveToNext();
                    attachment.title = atmtTitleCursor.getString(0);
                }
                atmtTitleCursor.close();
                // Tags are collected per attachment; the tags list stays null when the attachment
                // has none.
                Cursor atmtTagCursor = sqldb.rawQuery("SELECT name FROM 'tags' t INNER JOIN 'itemTags' it ON it.tagID=t.tagID WHERE it.itemID=?", new String[]{attachment.uuid});
                if (atmtTagCursor != null && atmtTagCursor.getCount() > 0) {
                    attachment.tags = new ArrayList<>();
                    while (atmtTagCursor.moveToNext()) {
                        attachment.tags.add(atmtTagCursor.getString(0));
                    }
                }
                atmtTagCursor.close();
                result.attachments.add(attachment);
            }
        }
        dataAttachment.close();
        Cursor noteCursor;
        // Child notes use the same parent column fallback as the attachments query, and they are
        // appended after all attachments.
        String noteQuery = "SELECT itemID, note, title FROM itemNotes WHERE parentItemID=? AND itemID NOT IN (select itemID from deletedItems)";
        try {
            noteCursor = sqldb.rawQuery(noteQuery, new String[]{result.uuid});
        } catch (Exception e) {
            noteCursor = sqldb.rawQuery(noteQuery.replaceAll("parentItemID", "sourceItemID"), new String[]{result.uuid});
        }
        if (noteCursor != null) {
            while (noteCursor.moveToNext()) {
                AttachmentData noteData = new AttachmentData();
                noteData.uuid = noteCursor.getString(0);
                noteData.title = noteCursor.getString(2);
                noteData.noteContent = noteCursor.getString(1);
                noteData.type = AttachmentData.Type.NOTE;
                Cursor noteTagCursor = sqldb.rawQuery("SELECT name FROM 'tags' t INNER JOIN 'itemTags' it ON it.tagID=t.tagID WHERE it.itemID=?", new String[]{noteData.uuid});
                if (noteTagCursor != null && noteTagCursor.getCount() > 0) {
                    noteData.tags = new ArrayList<>();
                    while (noteTagCursor.moveToNext()) {
                        noteData.tags.add(noteTagCursor.getString(0));
                    }
                }
                noteTagCursor.close();
                // The list is created only when no attachment created it first, so notes share one
                // list with any files or links.
                if (result.attachments == null) {
                    result.attachments = new ArrayList<>();
                }
                result.attachments.add(noteData);
            }
            noteCursor.close();
        }
        result.lastread_date = 2017.0;
        return result;
    }

    /**
     * Turns one row of the paper query into a PaperData. It needs itemID, dateAdded and key
     * columns, plus either typeName or itemTypeID to choose the parser.
     */
    public static PaperData parseSQL(SQLiteDatabase sqldb, Cursor c, String app_folder, String dbPath, String cloudPdfDir, CloudManager.Type cloud_type) {
        PaperData result = new PaperData();

        for (String columnName : c.getColumnNames()) {
            Log.wtf("Test", "xolumn: " + columnName);
        }

        result.uuid = c.getString(Util.getColumnIndex(c, "itemID"));
        // Only the year of dateAdded is kept, as a number: "2016-03-01 12:00:00" becomes 2016.0.
        result.imported_date = Double.parseDouble((c.getString(Util.getColumnIndex(c, "dateAdded")).substring(0, 4)));
        // The type comes straight from typeName when the cursor has that column; otherwise it is
        // looked up in itemTypes using itemTypeID.
        if (Util.getColumnIndex(c, "typeName") >= 0) {
            result.type = c.getString(Util.getColumnIndex(c, "typeName"));
        } else if (Util.getColumnIndex(c, "itemTypeID") >= 0) {
            Cursor itemTypeCursor = sqldb.rawQuery("SELECT typeName FROM itemTypes WHERE itemTypeID=?", new String[]{c.getString(Util.getColumnIndex(c, "itemTypeID"))});
            itemTypeCursor.moveToNext();
            result.type = itemTypeCursor.getString(0);
            itemTypeCursor.close();
        }
        String KEY = c.getString(Util.getColumnIndex(c, "key"));

        // Notes and attachments are standalone entries; every other type is parsed as a document
        // that can own attachments and notes.
        switch (result.type) {
            case "note":
                result.isStandAloneFile = true;
                result = parseNote(sqldb, result);
                break;
            case "attachment":
                result.isStandAloneFile = true;
                result = parseAttachment(sqldb, result, KEY, app_folder, dbPath, cloudPdfDir, cloud_type);
                break;
            default:
                result.isStandAloneFile = false;
                result = parseDocument(sqldb, result, app_folder, dbPath, cloudPdfDir, cloud_type);
                break;
        }

        // Tags are read for every item type and always replace result.tags with a new list, which
        // is empty when the item has no tags.
        Cursor tagCursor = sqldb.rawQuery("SELECT name from 'tags' t " +
                "INNER JOIN 'itemTags' it " +
                "ON it.tagID=t.tagID " +
                "WHERE it.itemID=?", new String[]{result.uuid});
        if (tagCursor != null) {
            result.tags = new ArrayList<>();
            while (tagCursor.moveToNext()) {
                result.tags.add(tagCursor.getString(0));
            }
            tagCursor.close();
        }

        return result;
    }
}
