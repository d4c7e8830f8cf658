/*
 * Defines the common contract for a reference library backend, with Papers, Zotero and Mendeley as
 * the known types. A backend fetches and connects to its database, syncs with the cloud copy, and
 * fills the fragment and loader data structures. Shared pieces are the activity, its cloud manager
 * and settings captured at construction, and an SQLite database field. Static checks decide from a
 * file name alone whether a file is the library database for a given type and version. Small
 * helpers forward alerts, printing and string lookups to the activity.
 */
package net.minolin.aziz.refmanagers;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.App;
import net.minolin.aziz.DatabaseRetriever;
import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.AuthorFragment;
import net.minolin.aziz.ui.fragments.CollectionFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.aziz.ui.fragments.TagFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;

public abstract class RefManager
{
    public MainActivity activity;
    public SQLiteDatabase sqldb;
    public enum Type {
        PAPERS("Papers"),
        ZOTERO("Zotero"),
        MENDELEY("Mendeley");

        public final String value;
        private Type(String value){this.value=value;}
        /**
         * Matching is exact and case-sensitive, and any unknown name falls back to PAPERS:
         * "Zotero" gives ZOTERO but "zotero" gives PAPERS. value must be non-null, since equals is
         * called on it.
         */
        public static Type getType(String value){
            if(value.equals(PAPERS.value))
                return PAPERS;
            else if(value.equals(ZOTERO.value))
                return ZOTERO;
            else if(value.equals(MENDELEY.value))
                return MENDELEY;
            else return PAPERS;
        }
    }

    public CloudManager cloudManager;
    public SharedPreferences settings;
    public RefSync refSync;

    public abstract boolean retrieveDB(DatabaseRetriever databaseRetriever,@Nullable CloudFile cloudFile);

    public abstract boolean finishDBretrieval(String path, String fn);

    public abstract void dbConnect();

    public abstract Type getType();

    public abstract boolean showSyncAlertDialog();

    public abstract void checkChanges(SyncFragment syncFragment, View v);

    public abstract void startSync(SyncFragment syncFragment, View v);

    /**
     * String resource ids for the backend's own words for tags and collections;
     * RefDatabaseLoader's constructor turns them into its stage labels.
     */
    public abstract int getTagStringID();
    public abstract int getCollectionStringID();

    public RefManager(MainActivity activity) {
        this.activity = activity;
        // Copies the activity's cloud manager and settings references at construction, so the
        // activity must have set them before any RefManager is created.
        this.cloudManager = activity.cloudManager;
        this.settings = activity.settings;
    }

    /**
     * Takes the same output containers, in the same order, as the RefDatabaseLoader constructor
     * apart from the manager itself, with collectionHeaderUuid narrowed to ArrayList.
     */
    public abstract boolean loadDB(MainActivity activity, ProgressBar pb, TextView statusLabel, ArrayList<PaperData> allPapers, List<String> authorListDataHeader, List<String> authorListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> authorListDataChild, List<String> tagListDataHeader, List<String> tagListDataHeaderFullName, HashMap<String, ArrayList<PaperData>> tagListDataChild, List<String> collectionListDataHeader, ArrayList<String> collectionHeaderUuid, HashMap<String, ArrayList<SuperPaperData>> collectionListDataChild);

    public abstract String pdfLocation(String refId, String refPdfName);


    public static boolean isFileValid(Type t, Version v, CloudFile cf) {
        // Checks only cf.filename, so cf must be non-null.
        return isFileValid(t,v,cf.filename);
    }
    /**
     * The version matters only for PAPERS. Zotero needs an exact name match, while Mendeley checks
     * only the suffix, so any file ending in that resource string passes. Names are compared
     * against string resources read through the application context.
     */
    public static boolean isFileValid(Type t, Version v, String filename) {
        boolean isValid = false;
        Log.v("RefManager:","Examining file: "+filename);
        switch (t) {
            case PAPERS:
                switch(v){
                    case PAPERS2:
                        isValid = (filename.equals(App.getContext().getString(R.string.database_remotename)));
                        break;
                    case PAPERS3:
                        isValid = (filename.equals(App.getContext().getString(R.string.library_package_name_papers3)));
                        break;
                }
                break;
            case ZOTERO:
                isValid = (filename.equals(App.getContext().getString(R.string.database_remotename_zotero)));
                break;
            case MENDELEY:
                isValid = (filename.endsWith(App.getContext().getString(R.string.database_remotename_mendeley)));
                break;
        }
        return isValid;
    }

    public abstract void getAllPapers(PapersFragment papersFragment, String order_by);
    public abstract void getAllPapersTest(PapersFragment papersFragment, String order_by);


    public abstract void getAllTags(TagFragment tagFragment, String order_by);

    public abstract void getAllCollections(CollectionFragment collectionFragment, String order_by);

    public abstract void getAllAuthors(AuthorFragment authorFragment, String order_by);

    public abstract void addChildToCollection(CollectionFragment collectionFragment, String uuid, String name);

    public abstract void addChildToSuperPaperData(SuperPaperData superPaperData, String uuid, String name);

    public  abstract void loadArticlesByAuthor(String name, ArrayList<PaperData> children);
    public  abstract void loadArticlesByTags(String tag, ArrayList<PaperData> children);

    public void alert(String m){activity.alert(m);}
    public void print(String m){activity.print(m);}
    /**
     * Passes formatArgs to the activity's formatted getString for resources with placeholders.
     */
    public String getString(int id, Object... formatArgs){return activity.getString(id,formatArgs);}
    public String getString(int id){return activity.getString(id);}

    public enum Version {
        PAPERS2(2),
        PAPERS3(3);
        public final int value;
        private Version(int value){this.value=value;}
        /**
         * Only 2 maps to PAPERS2; every other number, for example 4 or 0, yields PAPERS3.
         */
        public static Version getVersion(int value){
            Version version;
            switch(value){
                case 2:
                    version =  PAPERS2;
                    break;
                case 3:
                    version = PAPERS3;
                    break;
                default:
                    version = PAPERS3;
            }
            return version;
        }
    }


}
