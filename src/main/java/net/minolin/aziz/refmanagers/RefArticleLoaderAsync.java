/*
 * Base for a background task that loads papers into the shared allPapers list for a
 * PapersFragment. Subclasses fill the list in doInBackground and publish progress, while the
 * callbacks here drive the fragment's progress bar and adapter on the UI thread. onPreExecute
 * shows the bar and onProgressUpdate refreshes the list as papers arrive. onPostExecute or
 * onCancelled then hide the bar, set the fragment's allPapersLoaded flag and clear isRunning.
 */
package net.minolin.aziz.refmanagers;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;

public abstract class RefArticleLoaderAsync extends AsyncTask<Void, Integer, Void> {
    public RefManager refManager;
    public ArrayList<PaperData> allPapers;
    public MainActivity activity;
    public int totalSQLCount;

    public String order_by = "imported_date";
    public String order_direction = "DESC";

    /**
     * Cleared by both onPostExecute and onCancelled; nothing in this class sets it to true.
     */
    public boolean isRunning = false;

    PapersFragment papersFragment;

    public RefArticleLoaderAsync(){}
    public RefArticleLoaderAsync(String order_by,String order_direction){
        this.order_by = order_by;
        this.order_direction = order_direction;
    }

    public RefArticleLoaderAsync(MainActivity activity, PapersFragment papersFragment, RefManager refManager, ArrayList<PaperData> allPapers)
    {
        this.refManager = refManager;
        this.allPapers = allPapers;
        this.activity = activity;
        this.papersFragment = papersFragment;
    }

    @Override
    protected void onPreExecute() {
        // Resets the bar to zero only if it was hidden; a bar already showing keeps its current
        // value.
        if(papersFragment.progress_loadPapers.getVisibility() != View.VISIBLE){
            papersFragment.progress_loadPapers.setProgress(0);
            papersFragment.progress_loadPapers.setVisibility(View.VISIBLE);
        }

        if(papersFragment.searchClosed)
            papersFragment.setSearchDisplay(false);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Progress arrives as (loaded, total). For example, 101 of 400 gives 101*100/400 = 25
        // percent with integer division, and because 101 % 100 == 1 it also triggers an adapter
        // refresh.
        papersFragment.progress_loadPapers.setProgress(progress[0]*100/progress[1]);
        // refresh the list every 100 loaded papers
        if(progress[0]%100 == 1)
            papersFragment.mAdapter.update(allPapers);
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        papersFragment.progress_loadPapers.setProgress(100);
        papersFragment.progress_loadPapers.setVisibility(View.GONE);

        // Sorting runs once all papers are in, before the loaded flag is raised.
        papersFragment.sort();
        papersFragment.allPapersLoaded = true;

        isRunning = false;
    }

    @Override
    protected void onCancelled(Void v) {
        papersFragment.progress_loadPapers.setVisibility(View.GONE);

        papersFragment.allPapersLoaded =false;
        isRunning = false;
        super.onCancelled();
    }


    @Override
    protected abstract Void doInBackground(Void... params);

    public void setAllPapersLoaded(boolean value){
        papersFragment.allPapersLoaded = value;
    }
}
