/*
 * Shows the paper library as a grid and keeps it ordered. The host activity must implement
 * OnPapersFragmentInteractionListener; the fragment captures it in onAttach, uses it from onCreate
 * onward and drops it in onDetach. allPapers is the same list object the PapersList adapter is
 * built on, so sort, reverse and item clicks change it in place and then push it through
 * mAdapter.update. While searchDisplay is true, searchText is a pinned first row that sorting and
 * reversing lift out and put back at index 0. In landscape the grid shows one more column than in
 * portrait.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefArticleLoaderAsync;
import net.minolin.aziz.ui.dialogs.RateUsDialog;
import net.minolin.aziz.ui.fragments.adapters.PapersList;
import net.minolin.aziz.ui.fragments.data.PaperData;

public class PapersFragment extends ExtendedFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, PopupWindow.OnDismissListener{

    // the fragment initialization parameters
    private static final String ARG_SORTING_TYPE = "sortingType";
    private static final String ARG_SORTING_DIR = "sortingDir";
    private static final String ARG_SEARCH_FILTER = "searchFilter";

    private GridView mListView;
    /**
     * Receives mLastFirstVisibleItem when the fragment detaches.
     */
    int currentItem = 0;
    /**
     * Set to true on every call to sort().
     */
    boolean sorted = false;
    public boolean searchClosed = false;
    int mLastFirstVisibleItem=0;
    /**
     * Icon for the sort-direction menu item: sortingdown512 when sortingDirection is 0,
     * sortingup512 otherwise.
     */
    int sortingDirIcon = R.drawable.sortingup512;
    private OnPapersFragmentInteractionListener mListener;
    public PapersList mAdapter;
    public ProgressBar progress_loadPapers;
    public RefArticleLoaderAsync paperRetriever;
    /**
     * Row that is pinned at index 0 of allPapers while searchDisplay is true.
     */
    public PaperData searchText;
    public boolean searchDisplay = false;
    /**
     * Column count for portrait, read from R.integer.gridcolumns; landscape uses this plus one.
     */
    private int portrait_columns;
    /**
     * Orientation last applied to the grid: -1 unknown, 1 portrait, 2 landscape.
     */
    private int oldconfig=-1;
    /**
     * Shared by reference with the adapter, so any in-place change shows after mAdapter.update.
     */
    public ArrayList<PaperData> allPapers;
    public ArrayList<PaperData> allPapers_cached;
    public int totalSQLCount;
    /**
     * When false and fast load is enabled, onCreateView asks refManager for the full list.
     */
    public boolean allPapersLoaded = false;

    /**
     * Builds the fragment with the given list and stores the sort type, sort direction and search
     * filter in its argument bundle.
     */
    public static PapersFragment newInstance(int sortingType,int sortingDir,int searchFilter, ArrayList<PaperData> allData) {
        Log.v("Yoyo: PapersFragment", "newInstance() called");
        PapersFragment fragment = new PapersFragment();
        // doUpdate is false because mAdapter does not exist until onCreateView.
        fragment.setAllPapers(allData,false);
        Bundle args = new Bundle();
        args.putInt(ARG_SORTING_TYPE, sortingType);
        args.putInt(ARG_SORTING_DIR, sortingDir);
        args.putInt(ARG_SEARCH_FILTER,searchFilter);
        fragment.setArguments(args);
        return fragment;
    }
    public PapersFragment() {
        // Required empty public constructor
        print("PapersFragment() called");
    }
    /**
     * Replaces the list reference; the adapter sees the new list only when doUpdate is true and
     * the adapter already exists.
     */
    public void setAllPapers(ArrayList<PaperData> papers,boolean doUpdate){
        allPapers = papers;
        if(allPapers==null){
            print("setAllPapers results in null AllPapers");
        }
        if(doUpdate)if(mAdapter!=null)mAdapter.update(allPapers);
        print("setAllPapers() called.");
    }
    public void setSortIcon(Menu m){
        MenuItem sortIcon = m.findItem(R.id.action_sort_direction);
        sortIcon.setIcon(sortingDirIcon);
    }
    /**
     * A direction of 0 keeps ascending order; any other value makes sort() reverse the list and
     * shows the up icon.
     */
    public void setupSorting(int sType,int sDir){
        sortingType = sType;
        sortingDirection =sDir;

        if(sDir==0){
            sortingDirIcon = R.drawable.sortingdown512;
        }else{
            sortingDirIcon = R.drawable.sortingup512;
        }

    }
    public void setupSearchFilter(int sType){
        searchType= sType;
    }
    public void onScrollStateChanged(AbsListView view, int position) {

    }


    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Rethrows with the host's name when the activity does not implement the listener.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnPapersFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSettingsFragmentInteractionListener");
        }
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            TAG = "Yoyo:PapersFragment";
            print("onCreate() called");
            // Relies on onAttach having already set mListener, which the fragment lifecycle
            // guarantees.
            mListener.onPaperFragmentCreated(this);


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        print("onCreateView() called.");
        View view = inflater.inflate(R.layout.fragment_papers, container, false);

        progress_loadPapers = (ProgressBar)view.findViewById(R.id.progress_loadPapers);
        progress_loadPapers.setMax(100);

        // Keeps the adapter and sort() working on an empty list when no data was supplied.
        if (allPapers==null) {
            allPapers = new ArrayList<>();
        }
        mAdapter = new PapersList(getActivity(), allPapers,this,cloudManager);

        // Set the adapter

        mListView = (GridView)view.findViewById(R.id.list);


        oldconfig = -1;
        // Initial orientation is unknown; the column count is adjusted on the first configuration change

        portrait_columns = getActivity().getResources().getInteger(R.integer.gridcolumns);

        mListView.setAdapter(this.mAdapter);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setFastScrollEnabled(true);
        mListView.setFastScrollAlwaysVisible(true);

        this.setUpSearchFilter(this);
        this.setUpSorting(this);
        mListener.setUpWait(R.layout.popup_waitgif);
        // Sorting before mAdapter.update means the first list the grid shows is already in the
        // chosen order.
        sort();
        mListener.generateUpdatePopup();


        // view is never null at this point, so this shows the rating dialog whenever the host
        // reports it is time.
        if(view!=null)if(mListener.timeToRate()){
            RateUsDialog rud = new RateUsDialog(getActivity());
            rud.show();
        }
        mAdapter.update(allPapers);
        print("WE FOUND "+allPapers.size()+" papers");
        mListener.sendAnalytics("PapersFragment", "Show", allPapers.size()+" articles");

        // Starts a background reload only once; if refManager is missing, the error alert is
        // skipped for first-time users.
        if(!allPapersLoaded)if(mListener.isFastLoadEnabled()){
            if(refManager!=null) refManager.getAllPapersTest(this,"");
            else
                if(!mListener.isFirstTimer())alert("Error: RefManager is not defined");
        }

        return view;
    }


    public interface OnPapersFragmentInteractionListener extends OnExtendedFragmentInteractionListener  {
        void setSortDir(int dir);
        String getRealTitle();
        void setTitle(String title);
        void onPaperFragmentCreated(PapersFragment papersFragment);
        void generateUpdatePopup();
        void setShowLabel(boolean showLabel);
        void setShowAltmetric(boolean showAltmetric);
        CloudManager.Type getCloudType();
    }

    /**
     * Picks a comparator from sortingType (title when no case matches), sorts allPapers in place,
     * applies the direction and refreshes the adapter.
     */
    public void sort(){
        sorted=true;
        // The search row is taken out so it is not sorted with the papers.
        if(searchDisplay)allPapers.remove(searchText);
        Comparator pjc;
        switch (sortingType){

            case R.id.sortbutton_pdfAvailable:
                pjc = new PaperDownloadedComparator();
                break;
            case R.id.sortbutton_flagged:
                // The flag, label and rating orders turn on label display so the sort key is
                // visible.
                if(!mListener.isShowLabelChecked()){
                    mListener.setShowLabel(true);
                }
                pjc = new PaperFlagComparator();
                break;
            case R.id.sortbutton_label:
                if(!mListener.isShowLabelChecked()){
                    mListener.setShowLabel(true);
                }
                pjc = new PaperLabelComparator();
                break;
            case R.id.sortbutton_rating:
                if(!mListener.isShowLabelChecked()){
                    mListener.setShowLabel(true);
                }
                pjc = new PaperRatingComparator();
                break;
            case R.id.sortbutton_types:
                pjc = new PaperTypeComparator();
                break;
            case R.id.sortbutton_journal:
                pjc = new PaperJournalComparator();
                break;
            case R.id.sortbutton_authors:
                pjc = new PaperAuthorComparator();
                break;
            case R.id.sortbutton_years:
                pjc = new PaperYearComparator();
                break;
            case R.id.sortbutton_altmetric:
                pjc = new PaperAltmetricComparator();
                break;
            case R.id.sortbutton_tags:
                pjc = new PaperTagComparator();
                break;
            case R.id.sortbutton_lastimported:
                pjc = new PaperImportedComparator();
                break;
            case R.id.sortbutton_lastread:
                pjc = new PaperLastReadComparator();
                break;
            case R.id.sortbutton_attachments:
                pjc = new PaperAttachmentComparator();
                break;
            case R.id.sortbutton_title:
            default:
                pjc = new PaperTitleComparator();
                break;
        }

        // Collections.sort is stable, so sorting by imported date first makes it the tiebreaker
        // for the main comparator; for example, two papers in the same journal stay in import
        // order.
        Comparator reference = new PaperImportedComparator();
        Collections.sort(allPapers, reference);
        Collections.sort(allPapers, pjc);
        // Reversing after the sort gives descending order for any direction above 0, imported-date
        // tiebreaks included.
        if(this.sortingDirection>0)Collections.reverse(allPapers);
        // Puts the search row back at the top regardless of direction.
        if(searchDisplay)allPapers.add(0,searchText);
        print("Updating Papers: "+allPapers.size());
        mAdapter.update(allPapers);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // From portrait to landscape the grid goes from portrait_columns to one more column, and
        // back again.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && oldconfig ==2) {
            mListView.setNumColumns(portrait_columns);
            oldconfig = 1;
        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && oldconfig ==1) {
            mListView.setNumColumns(portrait_columns+1);
            oldconfig = 2;
        }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && oldconfig==-1) {
            // On the first portrait event the stored count drops by one. With gridcolumns = 3, the
            // grid shows 2 columns in portrait and 3 in landscape from then on; if the first event
            // is landscape, it shows 4 columns and then 3 in portrait.
            portrait_columns--;
            mListView.setNumColumns(portrait_columns);
            oldconfig = 1;
        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && oldconfig==-1) {
            mListView.setNumColumns(portrait_columns+1);
            oldconfig = 2;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps the scroll position before the host reference is cleared.
        currentItem = mLastFirstVisibleItem;
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result=true;
        int id = item.getItemId();
        // In the lite version every menu item only shows the full-version alert.
        if (isLiteVersion){
            fullVersionAlert();
        }
        else {
            if (id == R.id.action_search_config) {
                mListener.sendAnalytics("PapersFragment", "Search Config","clicked");
                View v = getActivity().findViewById(R.id.action_search_config);
                this.listPopupWindow.setAnchorView(v);
                this.listPopupWindow.show();
                result = true;
            }
            else if (id == R.id.action_sort) {
                mListener.sendAnalytics("PapersFragment", "Sort Config","clicked");
                print("SortButton clicked!");
                View v = getActivity().findViewById(R.id.action_sort);
                listSortPopupWindow.setAnchorView(v);
                listSortPopupWindow.show();
                result = true;
            }
            else if (id == R.id.action_sort_direction) {
                // Toggles between 0 and 1, whatever the previous value was.
                sortingDirection = (sortingDirection==0)?1:0;
                if(sortingDirection==0)sortingDirIcon =R.drawable.sortingdown512;
                else sortingDirIcon = R.drawable.sortingup512;


                MenuItem sortIcon = mListener.getMenu().findItem(R.id.action_sort_direction);
                sortIcon.setIcon(this.getResources().getDrawable(sortingDirIcon));
                // On API 21 and later, the icon set just above is replaced with the activity's
                // themed drawable.
                if (Build.VERSION.SDK_INT >= 21) sortIcon.setIcon(getActivity().getDrawable(sortingDirIcon));
                // The list is already sorted, so reversing it is enough to flip the direction
                // without sorting again.
                reverse();
                mListener.setSortDir(this.sortingDirection);
                result = true;
            }
        }
        // True for every item, so the selection is always reported as handled.
        return result;

    }
    /**
     * Flips the order of the papers while keeping the search row first.
     */
    public void reverse(){
        if(searchDisplay)allPapers.remove(searchText);
        Collections.reverse(allPapers);
        if(searchDisplay)allPapers.add(0,searchText);
        mAdapter.update(allPapers);
    }
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(parent.equals(mListView)) {
            // The grid position indexes allPapers directly, because the adapter shows this same
            // list.
            allPapers.get(position).showBackSide = !allPapers.get(position).showBackSide;
            if(allPapers.get(position).showBackSide)print("showBackSide= true");
            // Sorts again after the flip so the grid redraws in order.
            sort();
        }
        else {
            print("onItemClick() not from the list");
            // Clicks from any other view are treated as choices in the search-config popup, which
            // is then closed.
            listPopupWindow.dismiss();
        }

    }

    public void update() {
        mAdapter.update(allPapers);
    }
    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<PaperData> getData(){
        return this.allPapers;
    }
    @Override
    public void onDismiss() {

    }

    @Override
    public void onSearchClosed() {
        Log.v(TAG,"OnSearchClosed() called");

        // Without fast load the full list is reloaded with an empty query, search mode is cleared
        // and the list is sorted here; with fast load only the reload is started.
        if(!mListener.isFastLoadEnabled()){
            refManager.getAllPapers(this, "");
            setSearchDisplay(false);
            sort();
        }else{
            refManager.getAllPapersTest(this, "");
            Log.v("PapersFragment", "getAllPapersTest() called.");
        }
    }

    public void setSearchDisplay(boolean b) {
        searchDisplay = b;
    }

    public void setSearchClosed(boolean b) {
        searchClosed = b;
    }


}
