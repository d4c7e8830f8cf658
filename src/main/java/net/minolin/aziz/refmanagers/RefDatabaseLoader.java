/*
 * Loads the whole reference library in the background in four stages: papers, authors, collections
 * and tags. Each stage is handled by a subclass method that fills the lists and maps handed to the
 * constructor. The caller passes one query per stage in that order. Progress updates pick a stage
 * label from status and a percentage for the bar. When every stage is done, the activity's setUp
 * is called on the UI thread.
 */
package net.minolin.aziz.refmanagers;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;
import net.minolin.util.Util;

public abstract class RefDatabaseLoader extends AsyncTask<String, Integer, Long> {

    /**
     * Read from the activity once in the constructor; when true the papers stage is skipped.
     */
    boolean fastLoad = false;
    public CountDownLatch cdl = new CountDownLatch(1);
    public RefManager refManager;
    protected MainActivity activity;
    protected String[] status;
    protected ProgressBar pb;
    protected TextView statusLabel;

    protected int queryCount;
    protected int totalSQLCount;

    protected ArrayList<PaperData> allPapers;

    protected List<String> authorListDataHeader;
    protected List<String> authorListDataHeaderFullName;
    protected HashMap<String,ArrayList<PaperData>> authorListDataChild;

    protected List<String> tagListDataHeader;
    protected HashMap<String,ArrayList<PaperData>> tagListDataChild;
    protected List<String> tagListDataHeaderFullName;

    protected List<String> collectionListDataHeader;
    protected HashMap<String,ArrayList<SuperPaperData>> collectionListDataChild;
    protected List<String> collectionHeaderUuid;

    public RefDatabaseLoader(MainActivity activity, RefManager refManager, ProgressBar pb, TextView statusLabel
            ,ArrayList<PaperData> allPapers
            ,List<String> authorListDataHeader
            ,List<String> authorListDataHeaderFullName
            ,HashMap<String,ArrayList<PaperData>> authorListDataChild
            ,List<String> tagListDataHeader
            ,List<String> tagListDataHeaderFullName
            ,HashMap<String,ArrayList<PaperData>> tagListDataChild
            ,List<String> collectionListDataHeader
            ,List<String> collectionHeaderUuid
            ,HashMap<String,ArrayList<SuperPaperData>> collectionListDataChild){
        this.activity = activity;
        // Built from the refManager parameter because the field is assigned only afterwards. The
        // four entries match the stage order and are indexed by the first progress value.
        status = new String[]{activity.getString(R.string.loading_msg)+" "+getString(R.string.loading_articles)+"...",
                activity.getString(R.string.loading_msg)+" "+getString(R.string.loading_authors)+"...",
                activity.getString(R.string.loading_msg)+" "+Util.capitalizeFirst(activity.getString(refManager.getCollectionStringID()))+"s...",
                activity.getString(R.string.loading_msg)+" "+Util.capitalizeFirst(activity.getString(refManager.getTagStringID())+"s")+"..."};
        this.refManager = refManager;

        this.pb = pb;
        this.allPapers = allPapers;

        this.authorListDataHeader = authorListDataHeader;
        this.authorListDataChild = authorListDataChild;
        this.authorListDataHeaderFullName = authorListDataHeaderFullName;

        this.tagListDataHeader = tagListDataHeader;
        this.tagListDataChild = tagListDataChild;
        this.tagListDataHeaderFullName = tagListDataHeaderFullName;

        this.collectionListDataHeader = collectionListDataHeader;
        this.collectionListDataChild = collectionListDataChild;
        this.collectionHeaderUuid = collectionHeaderUuid;

        this.statusLabel = statusLabel;

        fastLoad = activity.isFastLoadEnabled();
    }

    @Override
    protected Long doInBackground(String... params) {
        // fast load skips loading the papers themselves
        if(fastLoad) {
            // queryCount counts the stages run: with four queries it is 3 under fast load and 4
            // otherwise. params must hold at least four entries, since indices 1 to 3 are read in
            // both branches.
            queryCount = params.length-1;
        }else{
            queryCount = params.length;
            getAllPapers(params[0]);
        }
        // Authors, collections and tags run in this fixed order even under fast load, each with
        // its own query.
        getAllAuthors(params[1]);
        getAllCollections(params[2]);
        getAllTags(params[3]);
        return 0l;
    }

    /**
     * progress[0] selects a stage label (0 articles, 1 authors, 2 collections, 3 tags) and
     * progress[1] is the bar value. For example, (2, 40) shows the collections label with the bar
     * at 40.
     */
    protected void onProgressUpdate(Integer... progress) {
        if(pb!=null) {
            statusLabel.setText(status[progress[0]]);
            pb.setProgress(progress[1]);
        }
    }

    protected void onPostExecute(Long result) {
        if(pb!=null)
            pb.setProgress(100);
        statusLabel.setText(activity.getString(R.string.app_name)+" initialized successfully!");
        // setUp runs only after doInBackground has returned from every stage it ran and the bar
        // reads 100.
        activity.setUp();
    }


    public abstract void getAllPapers(String sql);
    public abstract void getAllTags(String sql);
    public abstract void getAllCollections(String sql);
    public abstract void getAllAuthors(String sql);

    public void alert(String m){activity.alert(m);}
    public void print(String m){activity.print(m);}
    public String getString(int id){return activity.getString(id);}
    public View findViewById(int id){return activity.findViewById(id);}
}
