/*
 * Shows tags as expandable groups and keeps three structures in step: header names, full tag names
 * at the same indexes, and a map from header to that tag's papers. setAllTags may supply them
 * before the view exists, and onCreateView then hands the same instances to the TagList adapter.
 * Papers are loaded only when a group is expanded, through refManager.loadArticlesByTags. A
 * collapsed flag follows whether any group is open, and each change is reported to the host
 * through onTagCollapsedChanged. A separate search list shows a single summary item, and search
 * state and data set earlier are restored when the view is created.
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
import net.minolin.aziz.ui.fragments.adapters.SearchList;
import net.minolin.aziz.ui.fragments.adapters.TagList;
import net.minolin.aziz.ui.fragments.data.PaperData;

/**
 * Displays the tags and their papers as an expandable list.
 */
public class TagFragment extends ExtendedFragment
        implements AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener {


    /**
     * Index i in listDataHeader and in listDataHeaderFullName refer to the same tag; onGroupClick
     * and the sort reversal depend on this.
     */
    PopupWindow alphaPopup;
    public List<String> listDataHeader;
    public List<String> listDataHeaderFullName;//contains the full tag names
    public HashMap<String, ArrayList<PaperData>> listDataChild; //papers for each tag header
    ArrayList<PaperData> als; //placeholder for the search data
    boolean collapsed;
    boolean stopScroll;
    /**
     * Toggled on each sort action; true selects the down icon and false the up icon.
     */
    boolean sortingDir = false;



    int letterPos;
    ListView lv;
    PaperData searchText;
    SearchList pl;
    boolean searchState;
    int sortingDirIcon = R.drawable.sortingdown512;
    int previousScrollState = -1;

    private TagList mAdapter;
    private ExpandableListView mListView;
    private OnTagFragmentInteractionListener mListener;


    public TagFragment() {
        stopScroll = false;
        searchState = false;
        print("TagFragment() called;");
    }

    public static TagFragment newInstance() {
        return new TagFragment();
    }

    /**
     * Stores the given list and map references. The adapter is refreshed only when doUpdate is set
     * and onCreateView has already built it; otherwise the data waits for onCreateView.
     */
    public void setAllTags(List<String> listDataHeader, List<String> listDataHeaderFullName, HashMap<String, ArrayList<PaperData>> listDataChild, boolean doUpdate) {
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.listDataHeaderFullName = listDataHeaderFullName;
        if (doUpdate && mAdapter != null) {
            mAdapter.updateAll(listDataChild, listDataHeader, listDataHeaderFullName);
        }
        print("setAllTags() called.");
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnTagFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "Yoyo:TagFragment";
        print("onCreate() called");
        // mListener is already set here because onAttach runs before onCreate.
        mListener.onTagFragmentCreated(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_tag, container, false);
        // Without an earlier setAllTags the adapter starts from empty lists and an empty map.
        if (listDataHeader == null) {
            listDataHeader = new ArrayList<>();
        }
        if (listDataChild == null) {
            listDataChild = new HashMap<>();
        }
        if (listDataHeaderFullName == null) {
            listDataHeaderFullName = new ArrayList<>();
        }

        // The adapter shares these exact list and map instances, so changes made to them in place,
        // such as the sort reversal, appear after update().
        mAdapter = new TagList(getActivity(), listDataHeader, listDataHeaderFullName, listDataChild, cloudManager, this);

        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnGroupClickListener(this);


        mListView.setFastScrollEnabled(true); //enable fast scrolling
        mListView.setFastScrollAlwaysVisible(true);


        setUpSearchFilter(this);
        // Restores a search set through setSearchState and setSearchData; it passes the new view
        // because getView() is still null inside onCreateView.
        if (searchState && searchText != null) {
            //search happened!
            openSearchResult(searchText, view);
        }

        mListener.setUpWait(R.layout.popup_waitgif);
        // Logs the tag count, for example "12 tags".
        mListener.sendAnalytics(TAG, "Show", listDataHeader.size() + " tags");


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
                // Only groups with at least one paper are expanded; with paper counts 0, 2 and 5
                // groups 1 and 2 open, and if every group is empty the flag stays collapsed and
                // the host is not told.
                if (collapsed) {

                    boolean thereIsSomething = false;
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        ArrayList<PaperData> p = listDataChild.get(listDataHeader.get(i));


                        if (p.size() > 0) {
                            mListView.expandGroup(i);
                            thereIsSomething = true;
                        }
                    }

                    if (thereIsSomething) {
                        collapsed = false;
                        mListener.onTagCollapsedChanged(false);
                    }
                } else {
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        mListView.collapseGroup(i);
                    }
                    collapsed = true;
                    mListener.onTagCollapsedChanged(true);
                }
                break;


            case R.id.action_sorttags:
                sortingDir = !sortingDir;
                if (sortingDir) {
                    sortingDirIcon = R.drawable.sortingdown512;
                } else {
                    sortingDirIcon = R.drawable.sortingup512;
                }

                MenuItem sortIcon = mListener.getMenu().findItem(R.id.action_sorttags);
                sortIcon.setIcon(getResources().getDrawable(sortingDirIcon));


                // Each group's state is saved before reversing so that it follows its tag: with
                // three tags and old states collapsed, open, open, the new group 0 is old group 2
                // and opens, while the new group 2 is old group 0 and stays collapsed.
                boolean[] collapsedStates = new boolean[listDataHeader.size()];

                for (int i = 0; i < listDataHeader.size(); i++) {
                    collapsedStates[i] = !mListView.isGroupExpanded(i);
                }
                //after saving all the expanded and collapsed states, reverse the results
                Collections.reverse(listDataHeader);
                // The paper map is keyed by header name, so it needs no reordering.
                Collections.reverse(listDataHeaderFullName);

                update();

                for (int i = 0; i < listDataHeader.size(); i++) {

                    if (collapsedStates[listDataHeader.size() - i - 1]) {
                        mListView.collapseGroup(i);
                    } else {
                        mListView.expandGroup(i);
                    }

                }


                break;
        }


        // Returns true for every item, including ids not handled above.
        return true;
    }


    //updates the tagPaper by using the new tag list
    public void update() {
        // Passes the current map and lists to the adapter again.
        mAdapter.updateAll(listDataChild, listDataHeader, listDataHeaderFullName);
    }

    public void openSearchResult(PaperData searchText, View v) {

        // collapsed is set without telling the host, unlike the other openSearchResult.
        collapsed = true;

        lv = (ListView) v.findViewById(R.id.searchListView);
        als = new ArrayList<>();//holds the values for the search list view

        als.add(searchText);
        pl = new SearchList(getActivity(), als, this);

        lv.setAdapter(pl);
        collapseAll();//makes the alphabetical list disappear

    }

    /**
     * Collapses the groups only; the collapsed flag and the host are left unchanged.
     */
    public void collapseAll() {

        for (int i = 0; i < listDataHeader.size(); i++) {
            mListView.collapseGroup(i);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setSearchState(boolean searchState) {
        this.searchState = searchState;
    }

    public void setSearchData(PaperData searchData) {
        this.searchText = searchData;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        try {
            // A group that is not expanded is about to open, so its papers are loaded first;
            // returning false lets the list perform its default expand or collapse.
            if (!parent.isGroupExpanded(groupPosition)) {
                collapsed = false;
                mListener.onTagCollapsedChanged(collapsed);
                String header = listDataHeader.get(groupPosition);
                String fullname = listDataHeaderFullName.get(groupPosition);
                print("onGroupClick() : header:" + header);

                ArrayList<PaperData> allPapers = listDataChild.get(header);
                refManager.loadArticlesByTags(fullname, allPapers); //returns the same instance of allPapers
                // Puts the list back under its header so the map passed to the adapter holds the
                // loaded papers.
                listDataChild.put(header, allPapers);

                //update the adapter with the new database to reload list view
                mAdapter.update(listDataChild);

            } else {
                // Counts open groups other than the clicked one: if groups 0 and 3 are open and 3
                // is clicked, the count is 1 and the flag stays false; if only 3 is open, the
                // count is 0 and the fragment becomes collapsed.
                int countExpanded = 0;
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    if (mListView.isGroupExpanded(i) && i != groupPosition) {
                        countExpanded++;
                    }
                }
                print("countExpanded=" + countExpanded);
                if (countExpanded == 0) {
                    collapsed = true;
                    mListener.onTagCollapsedChanged(true);
                }
            }
        }catch (NullPointerException e){

        }
        return false;
    }

    @Override
    public void onSearchClosed() {

        //get all the tags now
        refManager.getAllTags(this, "");
        update();

    }





    /**
     * Builds one summary item; for example, with totalSQLCount 4 the second line reads the "found"
     * text, then 4, then the tag word for this reference manager followed by "(s)".
     */
    public void openSearchResult(int totalSQLCount, String keyword, String searchTypeString) {
        collapsed = true;
        mListener.onTagCollapsedChanged(true);

        if (getView() != null) {
            lv = (ListView) getView().findViewById(R.id.searchListView);
        }

        als = new ArrayList<>();//adds it just to the beginning

        searchText = new PaperData();
        searchText.setAll(getActivity().getString(R.string.search_result_completed),
                getActivity().getString(R.string.search_result_found) + " " + totalSQLCount + " " + getActivity().getString(refManager.getTagStringID()) + "(s)",
                null,
                getActivity().getString(R.string.search_result_forsearchquery) + " " + keyword + ", " + getActivity().getString(R.string.search_result_in) + " " + searchTypeString,
                null, null,
                null,
                true, false, null, null);

        // Gives the summary to the host as well, which matches the setSearchData path that
        // onCreateView restores from.
        mListener.setTagSearchData(searchText);

        als.add(searchText);
        pl = new SearchList(getActivity(), als, this);

        lv.setAdapter(pl);

        collapseAll();//makes the alphabetical list disappear


    }

    /**
     * Requires an earlier openSearchResult, because als and pl are created only there; it empties
     * the list, tells the host that search is off and collapses every group.
     */
    public void closeSearchResult() {


        als.clear();
        pl.notifyDataSetChanged();

        mListener.setTagSearchState(false);

        collapseAll();//collapse all current tags that have been loaded
        collapsed = true;
        mListener.onTagCollapsedChanged(true);

    }


    @Override
    public OnTagFragmentInteractionListener getListener() {
        // Returns null after onDetach.
        return mListener;
    }

    /**
     * Besides the extended listener, the host receives this fragment on creation, the search data
     * and state, and every change of the collapsed flag.
     */
    public static interface OnTagFragmentInteractionListener
            extends OnExtendedFragmentInteractionListener  {
        void onTagFragmentCreated(TagFragment tF);

        void setTagSearchData(PaperData searchText);

        void setTagSearchState(boolean searchState);

        void onTagCollapsedChanged(boolean collapsed);
    }

}
