/*
 * Shows the user's collections as an expandable list, with one header per collection and
 * SuperPaperData children. Data arrives through setCollections as a header list, a uuid list
 * aligned with it by index, and a map from header to children. Children are loaded on demand
 * through the inherited refManager when a group is opened. A collapsed flag tracks whether any
 * group is open and is reported to the activity through onCollectionCollapsedChanged. Search
 * results appear in a separate ListView as a single summary row. Search state and data are pushed
 * to the listener so that onCreateView can restore them after the view is recreated. Menu actions
 * toggle expand or collapse for every group and reverse the sort order.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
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
import net.minolin.aziz.ui.fragments.adapters.CollectionList2;
import net.minolin.aziz.ui.fragments.adapters.SearchList;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;

public class CollectionFragment extends ExtendedFragment implements AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener, View.OnClickListener, PopupWindow.OnDismissListener{
    public LayoutInflater inflater; // layoutInflator
    public OnCollectionFragmentInteractionListener mListener;

    public CollectionFragment() {
        print("CollectionFragment() called;");
    }

    public static CollectionFragment newInstance() {
        CollectionFragment fragment = new CollectionFragment();
        return fragment;
    }

    /**
     * ************************************************** Setup Views and data **************************************************
     */

    // View
    public CollectionList2 mAdapter;
    public ExpandableListView mListView;

    // Data
    public ArrayList<String> headerUuid;
    public List<String> listDataHeader;
    public HashMap<String, ArrayList<SuperPaperData>> listDataChild;

    boolean collapsed; // Whether the fragment is collapsed


    /**
     * headerUuid must stay index-aligned with listDataHeader; the adapter is refreshed only if
     * doUpdate is set and the view has already been created.
     */
    public void setCollections(List<String> listDataHeader, ArrayList<String> headerUuid, HashMap<String, ArrayList<SuperPaperData>> listDataChild, boolean doUpdate) {
        this.listDataHeader = listDataHeader;
        this.headerUuid = headerUuid;
        this.listDataChild = listDataChild;
        if (doUpdate && mAdapter!=null)
            mAdapter.updateAll(listDataChild,listDataHeader);
        print("setCollections() called");
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;

    }

    /**
     * If the view does not exist yet, searchListView keeps its earlier value. For example,
     * totalSQLCount 12 yields a line reading the found text, then 12, then the collection word,
     * then "(s)".
     */
    public void openSearchResult(int totalSQLCount, String keyword, String searchTypeString) {
        collapsed = true;
        mListener.onCollectionCollapsedChanged(true);


        if (getView() != null)
            searchListView = (ListView) getView().findViewById(R.id.searchListView);

        searchContent = new ArrayList<>();
        searchText = new PaperData();
        searchText.setAll(getActivity().getString(R.string.search_result_completed), getActivity().getString(R.string.search_result_found) + " " + totalSQLCount + " " + getActivity().getString(refManager.getCollectionStringID()) + "(s)",
                null, getActivity().getString(R.string.search_result_forsearchquery) + " " + keyword + ", " + getActivity().getString(R.string.search_result_in) + " " + searchTypeString,
                null, null, null, true, false, null,null);
        // Gives the summary to the activity so it can be handed back through setSearchData when
        // the view is rebuilt.
        mListener.setCollectionSearchData(searchText);
        searchContent.add(searchText);

        searchList = new SearchList(getActivity(), searchContent,this);
        searchListView.setAdapter(searchList);

        collapseAll();
    }
    /**
     * Requires an earlier openSearchResult call, since searchContent and searchList are only
     * created there.
     */
    public void closeSearchResult() {
        searchContent.clear();
        searchList.notifyDataSetChanged();
        mListener.setCollectionSearchState(false);
        collapseAll();
        collapsed = true;
        mListener.onCollectionCollapsedChanged(true);
    }

    ListView searchListView;
    SearchList searchList;
    ArrayList<PaperData> searchContent;
    PaperData searchText;

    public void setSearchState(boolean searchState) {
        this.searchState = searchState;
    }

    public void setSearchData(PaperData searchData) {
        this.searchText = searchData;
    }

    boolean searchState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnCollectionFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "Yoyo:CollectionFragment";

        print("onCreate() called");
        // mListener is already set here because onAttach runs before onCreate.
        mListener.onCollectionFragmentCreated(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_collection, container, false);

        // Falls back to empty data when setCollections has not been called, so the adapter and the
        // size count below never see null.
        if (listDataHeader == null)
            listDataHeader = new ArrayList<String>();
        if (listDataChild == null)
            listDataChild = new HashMap<String, ArrayList<SuperPaperData>>();
        if (headerUuid == null)
            headerUuid = new ArrayList<String>();
        // Set up the ListView
        mAdapter = new CollectionList2(getActivity(), listDataHeader, listDataChild, cloudManager, this);
        mListView = (ExpandableListView) view.findViewById(R.id.collectionListLbl);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnGroupClickListener(this);
        setUpSearchFilter(this);
        mListener.setUpWait(R.layout.popup_waitgif);

        // Restores a search that was open before the view was recreated; searchState and
        // searchText come from the activity via the setters.
        if (searchState && searchText != null) {
            openSearchResult(searchText, view);
        }

        mListener.sendAnalytics("CollectionFragment", "Show",listDataHeader.size()+" collections");

        return view;
    }

    /**
     * Takes the freshly inflated view because getView() does not return it while onCreateView is
     * still running; unlike the other overload, it does not notify the listener.
     */
    public void openSearchResult(PaperData searchText, View v) {
        collapsed = true;
        searchListView = (ListView) v.findViewById(R.id.searchListView);
        searchContent = new ArrayList<PaperData>();
        searchContent.add(searchText);
        searchList = new SearchList(getActivity(), searchContent, this);
        searchListView.setAdapter(searchList);
        collapseAll();
    }


    /**
     * Iterates over listDataHeader, so it needs mListView to exist and the adapter's groups to
     * match the header list.
     */
    public void collapseAll() {
        for (int i = 0; i < listDataHeader.size(); i++)
            mListView.collapseGroup(i);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    boolean sortingDir = false;
    int sortingDirIcon = R.drawable.sortingdown512;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_expandcollapse: {
                if (collapsed) {
                    boolean thereIsSomething = false;
                    // Expands only groups that already have children, and assumes every header has
                    // an entry in listDataChild.
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {

                        ArrayList<?> children = listDataChild.get(listDataHeader.get(i));
                        if (children.size() > 0) {
                            mListView.expandGroup(i);
                            thereIsSomething = true;
                        }
                    }

                    // If no group has children, nothing expands and the fragment stays marked as
                    // collapsed.
                    if (thereIsSomething) {
                        collapsed = false;
                        mListener.onCollectionCollapsedChanged(false);
                    }


                } else {
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        mListView.collapseGroup(i);
                    }
                    collapsed = true;
                    mListener.onCollectionCollapsedChanged(true);
                }
                break;
            }
            case R.id.action_sortcollections: {
                sortingDir = !sortingDir;
                if (sortingDir)
                    sortingDirIcon = R.drawable.sortingdown512;
                else
                    sortingDirIcon = R.drawable.sortingup512;

                MenuItem sortIcon = mListener.getMenu().findItem(R.id.action_sortcollections);
                sortIcon.setIcon(getResources().getDrawable(sortingDirIcon));

                // Saves each group's state before reversing. After reversal, new index i was old
                // index size-1-i, so with three groups, old group 0 becomes group 2.
                boolean[] collapsedStates = new boolean[listDataHeader.size()];
                for (int i = 0; i < listDataHeader.size(); i++)
                    collapsedStates[i] = !mListView.isGroupExpanded(i);

                // Both lists are reversed together so that each uuid stays aligned with its
                // header.
                Collections.reverse(listDataHeader);
                Collections.reverse(headerUuid);
                update();

                for (int i = 0; i < listDataHeader.size(); i++) {
                    if (collapsedStates[listDataHeader.size() - i - 1]) {
                        mListView.collapseGroup(i);
                    } else
                        mListView.expandGroup(i);
                }
                break;
            }
        }
        // Consumes every menu item, including ones not handled in the switch.
        return true;
    }

    public void update() {
        mAdapter.updateAll(listDataChild, listDataHeader);
    }

    /**
     * ************************************************** Click and Item selection *****************************************************
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v("onItemClick", view.getClass().toString());
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Open or close papers in this group.
        if (!parent.isGroupExpanded(groupPosition)) {
            collapsed = false;
            mListener.onCollectionCollapsedChanged(false);

            String header = listDataHeader.get(groupPosition);

            String uuid = headerUuid.get(groupPosition);
            print("onGroupClick(): header:" + header);

            refManager.addChildToCollection(this, header, uuid);

            update();
        } else {
            // When closing a group, counts the other groups that are open; if there are none, the
            // whole list is reported as collapsed.
            int countExpanded = 0;
            for (int i=0;i<mAdapter.getGroupCount();i++)
                if (mListView.isGroupExpanded(i) && i != groupPosition)
                    countExpanded++;

            print("countExpanded="+ countExpanded);


            if (countExpanded == 0){
                collapsed = true;
                mListener.onCollectionCollapsedChanged(true);
            }
        }

        // Returning false lets the ExpandableListView carry out its normal expand or collapse
        // after this handler.
        return false;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onSearchClosed() {
        // Reloads every collection with an empty filter after a search is closed, then redraws the
        // list.
        refManager.getAllCollections(this,"");
        update();
    }

    @Override
    public OnCollectionFragmentInteractionListener getListener() {
        return mListener;
    }


    public interface OnCollectionFragmentInteractionListener extends OnExtendedFragmentInteractionListener {
        public void onCollectionCollapsedChanged(boolean isCollapsed);

        public void onCollectionFragmentCreated(CollectionFragment f);

        public void setCollectionSearchState(boolean b);

        public void setCollectionSearchData(PaperData searchText);
    }

}
