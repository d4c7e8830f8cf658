/*
 * Shows authors as groups of an expandable list, with each group's children being that author's
 * papers, plus an optional search-result banner list. The data comes in through setAllAuthors.
 * listDataHeader and listDataHeaderFullName must stay index-aligned, and listDataChild is keyed by
 * header. Expanding a group asks refManager to load papers by the author's full name into that
 * group's list. The collapsed flag tracks whether any group is open and is reported to the host on
 * each change. The host must implement OnAuthorFragmentInteractionListener and receives the search
 * banner data, which setSearchState and setSearchData can hand back so onCreateView restores the
 * banner.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.adapters.AuthorList;
import net.minolin.aziz.ui.fragments.adapters.SearchList;
import net.minolin.aziz.ui.fragments.data.PaperData;

public class AuthorFragment extends ExtendedFragment implements AdapterView.OnItemClickListener,
        ExpandableListView.OnGroupClickListener {

    /**
     * Maps each header string to that author's paper list. onGroupClick fills the list when its
     * group is expanded.
     */
    public HashMap<String,ArrayList<PaperData>> listDataChild;
    /**
     * These two lists are parallel: index i of both describes the same group. The header is the
     * map key and the displayed order, and the full name is what papers are loaded by.
     */
    public List<String> listDataHeader, listDataHeaderFullName;

    private OnAuthorFragmentInteractionListener mListener;
    private ExpandableListView mListView;
    private AuthorList mAdapter;
    ListView lv;
    /**
     * The single banner entry of the search list, either handed in by setSearchData or built by
     * openSearchResult(int, String, String).
     */
    PaperData searchText;
    SearchList pl;
    ArrayList<PaperData> als;
    PopupWindow alphaPopup;
    boolean stopScroll = false;
    /**
     * Toggled on every sort tap: true selects the down icon and false the up icon.
     */
    boolean sortingDir = false;
    int sortingDirIcon = R.drawable.sortingdown512;
    int previousScrollState = -1;

    boolean searchState = false;
    /**
     * True while no group is expanded as far as this fragment tracks. Each change made here is
     * also reported via onAuthorCollapsedChanged.
     */
    boolean collapsed;
    int letterPos;

    public static AuthorFragment newInstance() {
        AuthorFragment fragment = new AuthorFragment();
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public AuthorFragment() {
        print("AuthorFragment() called;");
    }
    /**
     * Keeps the caller's list and map objects themselves, so the in-place reversal during sorting
     * also reorders the caller's lists. The adapter is refreshed only when doUpdate is true and
     * the view already exists; otherwise onCreateView builds the adapter from these fields.
     */
    public void setAllAuthors(List<String> listDataHeader, List<String> listDataHeaderFullName,
                              HashMap<String,ArrayList<PaperData>> listDataChild, boolean doUpdate){
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.listDataHeaderFullName = listDataHeaderFullName;
        if(doUpdate && mAdapter!=null)
            mAdapter.updateAll(listDataChild,listDataHeader);

        print("setAllAuthors() called.");
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnAuthorFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown so that a host of the wrong type fails at attach time, not at the first
            // callback.
            throw new ClassCastException(activity.toString()
                    + " must implement onSettingsFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "Papers:AuthorsFragment";
        print("onCreate() called");
        // Registering here, after onAttach has set mListener, lets the host call setAllAuthors
        // before the view exists.
        mListener.onAuthorFragmentCreated(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setCollapsed(boolean collapsed){
        this.collapsed = collapsed;
    }
    public void setSearchState (boolean searchState){
        this.searchState = searchState;
    }
    public void setSearchData (PaperData searchData){
        this.searchText = searchData;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_author, container, false);
        // Empty defaults keep the adapter and the author-count analytics working when no data was
        // set before the view was created.
        if(listDataHeader == null)
            listDataHeader = new ArrayList<String>();
        if(listDataChild == null)
            listDataChild = new HashMap<String,ArrayList<PaperData>>();
        if(listDataHeaderFullName == null)
            listDataHeaderFullName = new ArrayList<String>();
        // The adapter is built over the same list and map objects held in these fields.
        mAdapter =  new AuthorList(getActivity(),listDataHeader,listDataChild,cloudManager,this);

        // Set the adapter
        mListView =  (ExpandableListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnGroupClickListener(this);

        mListView.setFastScrollEnabled(true);
        mListView.setFastScrollAlwaysVisible(true);

        // Setting up the search view
        setUpSearchFilter(this);

        // Restoring the state of the search result
        if(searchState && searchText!=null){
            openSearchResult(searchText, view);
        }
        // Setting up the waitgif
        mListener.setUpWait(R.layout.popup_waitgif);
        mListener.sendAnalytics("AuthorFragment", "Show", listDataHeader.size() + " authors");
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_expandcollapse:
                //Update the listViews
                if (collapsed) {
                    boolean thereIsSomething = false;
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        ArrayList<PaperData> p1 = listDataChild.get(listDataHeader.get(i));
                        if (p1.size() > 0) {
                            mListView.expandGroup(i);
                            thereIsSomething = true;
                        }
                    }
                    if (thereIsSomething) {
                        collapsed = false;
                        mListener.onAuthorCollapsedChanged(false);
                    }
                } else {
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        mListView.collapseGroup(i);
                    }
                    collapsed = true;
                    mListener.onAuthorCollapsedChanged(true);
                }
                break;
            case R.id.action_sortauthors:
                sortingDir = !sortingDir;
                if (sortingDir)
                    sortingDirIcon = R.drawable.sortingdown512;
                else
                    sortingDirIcon = R.drawable.sortingup512;
                // Requires the host's menu to contain this item, or mi is null.
                MenuItem mi = mListener.getMenu().findItem(R.id.action_sortauthors);
                mi.setIcon(getResources().getDrawable(sortingDirIcon));
                // Each group's expanded state is captured by its old index before the lists are
                // reversed.
                boolean[] collapsedStates = new boolean[listDataHeader.size()];
                for(int i = 0; i < listDataHeader.size(); i++){
                    collapsedStates[i]  = !mListView.isGroupExpanded(i);
                }
                // Both lists are reversed together to keep them aligned. The map is keyed by
                // header, so it needs no change.
                Collections.reverse(listDataHeader);
                Collections.reverse(listDataHeaderFullName);
                update();
                // After the reversal, new index i holds the group that was at size-1-i. With 5
                // groups, new group 0 takes the state the old group 4 had.
                for(int i = 0; i < listDataHeader.size(); i++){
                    if(collapsedStates[listDataHeader.size()-i-1])
                        mListView.collapseGroup(i);
                    else
                        mListView.expandGroup(i);
                }
                break;
        }
        return true;
    }

    public void update(){
        // Pushes the current map and header order to the adapter.
        mAdapter.updateAll(listDataChild,listDataHeader);
    }

    /**
     * Restores a banner during onCreateView from the given view. Unlike the other overload, it
     * sets collapsed without notifying the host.
     */
    public void openSearchResult(PaperData searchText, View v){
        collapsed = true;
        lv  = (ListView) v.findViewById(R.id.searchListView);
        als = new ArrayList<>();
        als.add(searchText);
        pl = new SearchList(getActivity(), als, this);
        lv.setAdapter(pl);
        collapseAll();
    }

    public void collapseAll(){
        // Uses the header count, which equals the adapter's group count while both share the same
        // list.
        for(int i = 0; i < listDataHeader.size(); i++){
            mListView.collapseGroup(i);
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets ExpandableListView do its normal toggle after this bookkeeping. A
        // NullPointerException anywhere in the block is swallowed, possibly after collapsed has
        // already been changed.
        try {
            // This runs before the toggle, so "not expanded" means the group is about to open.
            if (!parent.isGroupExpanded(groupPosition)) {
                // A group is being expanded: load the author's papers
                collapsed = false;
                mListener.onAuthorCollapsedChanged(false);
                String header = listDataHeader.get(groupPosition);
                String fullname = listDataHeaderFullName.get(groupPosition);
                print("onGroupClick() : header:" + header);
                ArrayList<PaperData> allPapers = listDataChild.get(header);
                // The group's list is passed with the author's full name to
                // refManager.loadArticlesByAuthor. It is then stored again under the header and
                // pushed to the adapter.
                refManager.loadArticlesByAuthor(fullname, allPapers);
                listDataChild.put(header, allPapers);
                mAdapter.update(listDataChild);
            } else {
                // check if there are still some other groups expanded
                int countExpanded = 0;
                // The tapped group still reports as expanded here, so it is left out of the count.
                // If only group 3 is open and group 3 is tapped, the count is 0 and the state
                // becomes collapsed.
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    if (mListView.isGroupExpanded(i) && i != groupPosition)
                        countExpanded++;
                }
                print("countExpanded=" + countExpanded);
                if (countExpanded == 0) {
                    collapsed = true;
                    mListener.onAuthorCollapsedChanged(true);
                }
            }
        }catch (NullPointerException e){
            // ignored
        }
        return false;
    }

    @Override
    public void onSearchClosed() {
        // Asks refManager for the author list using an empty string, then refreshes the adapter
        // from the fields.
        refManager.getAllAuthors(this,"");
        update();
    }

    /**
     * Builds a banner entry from string resources and makes it the only entry of the search list.
     * The host receives it through setAuthorSearchData. When getView() is null, lv keeps its
     * earlier value.
     */
    public void openSearchResult(int totalSQLCount, String keyword, String searchTypeString){
        collapsed = true;
        mListener.onAuthorCollapsedChanged(true);
        if(getView()!=null)
            lv  = (ListView) getView().findViewById(R.id.searchListView);
        als = new ArrayList<>();
        //Creating the dummy research Paper
        searchText = new PaperData();
        // For 12 results, the second argument reads as the found string, then " 12 ", then the
        // authors string. The fourth argument combines the keyword and the search-type text.
        searchText.setAll(getActivity().getString(R.string.search_result_completed),
                        getActivity().getString(R.string.search_result_found) + " " +
                        totalSQLCount + " " + getActivity().getString(R.string.search_result_authors),
                        null,
                        getActivity().getString(R.string.search_result_forsearchquery) + " " + keyword +
                        ", " + getActivity().getString(R.string.search_result_in) + " " + searchTypeString,
                        null,null,null,true,false,null,null);
        mListener.setAuthorSearchData(searchText);
        als.add(searchText);
        pl = new SearchList(getActivity(), als, this);
        lv.setAdapter(pl);
        collapseAll();
    }
    /**
     * Relies on a search list opened earlier, since it clears als and notifies pl. It also tells
     * the host the search is off and resets every group to collapsed.
     */
    public void closeSearchResult(){
        als.clear();
        pl.notifyDataSetChanged();
        mListener.setAuthorSearchState(false);
        collapseAll();
        collapsed = true;
        mListener.onAuthorCollapsedChanged(true);
    }

    @Override
    public OnAuthorFragmentInteractionListener getListener(){
        return mListener;
    }

    /**
     * Contract for the host activity: a creation callback, collapsed-state changes, and storage of
     * the search state and banner data.
     */
    public interface OnAuthorFragmentInteractionListener extends OnExtendedFragmentInteractionListener {
        void onAuthorFragmentCreated(AuthorFragment originFragment);
        void onAuthorCollapsedChanged(boolean isCollapsed);
        void setAuthorSearchState(boolean collapseState);
        void setAuthorSearchData(PaperData paperData);
    }

}
