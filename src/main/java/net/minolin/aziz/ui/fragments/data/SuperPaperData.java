/*
 * Builds and drives one expandable list of collections. The constructor inflates the collection
 * layout, takes its ExpandableListView and binds a CollectionList2 adapter to the header list and
 * child map. addView appends a collection header with its uuid; expanding a group asks the owning
 * CollectionFragment's refManager to fill that group's children, then refreshes the adapter and
 * the fragment. listDataHeader and headerUuid are parallel lists indexed by group position, and
 * listDataChild maps each header string to its children.
 */
package net.minolin.aziz.ui.fragments.data;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.CollectionFragment;
import net.minolin.aziz.ui.fragments.adapters.CollectionList2;

/**
 * Data object to store information about parents and children of folders.
 */
public class SuperPaperData implements ExpandableListView.OnGroupClickListener, AdapterView.OnItemClickListener {
    public String uuid, name;
    public Activity context;
    public PaperData pd;//contains attachments and notes information
    public LayoutInflater inflater;
    /**
     * Keyed by header strings ending in "/", as written by addView.
     */
    public HashMap<String, ArrayList<SuperPaperData>> listDataChild;
    public boolean isHeader;
    public ExpandableListView mListView;
    public CollectionFragment trueParent;//parent is....CollectionFragment
    CloudManager cloudManager;
    List<String> listDataHeader;
    /**
     * True after the last clicked group was collapsed, false after one was expanded.
     */
    boolean collapsed = true;
    ArrayList<String> headerUuid;
    private CollectionList2 mAdapter;

    public SuperPaperData(CollectionFragment trueParent, LayoutInflater inflater,
                          Activity context, CloudManager cloudManager, boolean isHeader) {
        this.isHeader = isHeader;
        this.trueParent = trueParent;
        this.context = context;
        this.cloudManager = cloudManager;
        this.inflater = inflater;
        // The inflated root has no parent; only its list view is kept, in mListView.
        View rootView = inflater.inflate(R.layout.fragment_collection, null, false);
        if (listDataHeader == null) {
            listDataHeader = new ArrayList<>();
        }

        if(listDataChild == null) {
            listDataChild = new HashMap<>();
        }

        if (headerUuid == null) {
            headerUuid = new ArrayList<>();
        }

        mAdapter = new CollectionList2(context, listDataHeader, listDataChild, cloudManager, trueParent);
        mListView = (ExpandableListView) rootView.findViewById(R.id.collectionListLbl);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnGroupClickListener(this);
    }

    /**
     * Add a collection to the list (not state dependent)
     *
     * @param child name of the collection
     * @param uuid  uuid of the collection
     */
    public void addView(final String child, String uuid) {
        Log.v("onCreateView", name + " " + child);
        // The header gets a trailing "/": addView("Biology", id) stores "Biology/" in
        // listDataHeader and as the listDataChild key, and id at the same index in headerUuid.
        // Adding the same name twice adds a second header but replaces the one child list for that
        // key.
        listDataHeader.add(child + "/");
        headerUuid.add(uuid);
        listDataChild.put(child + "/", new ArrayList<SuperPaperData>());
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        String head;
        String cuuid;
        // The listener runs before the list toggles the group, so a group not yet expanded is
        // about to open; only then are its children loaded, using the header text and uuid at the
        // clicked position.
        if (!parent.isGroupExpanded(groupPosition)) {
            collapsed = false;
            head = listDataHeader.get(groupPosition);
            cuuid = headerUuid.get(groupPosition);
            trueParent.refManager.addChildToSuperPaperData(this, head, cuuid);
            mAdapter.updateAll(listDataChild, listDataHeader);
            trueParent.update();
        } else {
            collapsed = true;
            trueParent.update();
        }
        // Returning false leaves the click unconsumed, so ExpandableListView still expands or
        // collapses the group itself.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {


    }
}
