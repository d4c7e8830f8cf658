/*
 * Builds a read-only, two-level list of bookmark collections from a SQLite database and shows it
 * in an ExpandableListView. onCreate queries the database only when the inherited introFinished
 * flag is set. It collects the names of editable sub-collections of the collection named
 * COLLECTIONS as headers, and maps each name to the titles of the publications it contains. Those
 * lists go into a BookmarkList adapter, which onCreateView later attaches to the list view. So
 * onCreate must run before onCreateView. The hosting activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.adapters.BookmarkList;

public class BookmarksFragment extends ExtendedFragment implements AdapterView.OnItemClickListener {

    private OnFragmentInteractionListener mListener;

    public static BookmarksFragment newInstance() {
        BookmarksFragment fragment = new BookmarksFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BookmarksFragment() {
        print("BookmarksFragment() called;");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity of the wrong type fails here at attach time rather than later, with
            // the activity's description in the message.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSettingsFragmentInteractionListener");
        }
    }

    // View
    private BookmarkList mAdapter;
    private ExpandableListView mListView;

    // Data
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;

    SQLiteDatabase sqldb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("yoyo:Bookmarks","onCreate() called");

        // Initiate data
        listDataHeader = new ArrayList<String>();
        listDataChild = new HashMap<String, List<String>>();
        if (introFinished) {
            String dbpath = "data/data/" + "net.minolin.papers" + "/databases/" + "Papers" + ".db";
            // Opens a database file at a fixed absolute path in read-only mode, so none of the
            // queries below can modify it.
            sqldb = SQLiteDatabase.openDatabase(dbpath, null, SQLiteDatabase.OPEN_READONLY);

            // Get preId for categories
            Cursor pre = sqldb.rawQuery("SELECT uuid FROM 'Collection' WHERE name='COLLECTIONS'",null);
            // Assumes the query yields at least one row, and only the first row's uuid is used as
            // the parent id for the header query.
            pre.moveToNext();
            String preId = pre.getString(0);
            pre.close();

            // Headers are the editable children of that parent, sorted by type descending and then
            // by name ignoring case.
            Cursor header_cursor = sqldb.rawQuery("SELECT name, uuid FROM 'Collection' WHERE editable=1 AND parent=? ORDER BY type DESC,LOWER(name)", new String[]{preId});

            while(header_cursor.moveToNext()) {
                // The name is added before the uuid check, so a header whose uuid is null is still
                // shown but gets no entry in listDataChild.
                listDataHeader.add(header_cursor.getString(header_cursor.getColumnIndex("name")));
                String uuid = header_cursor.getString(header_cursor.getColumnIndex("uuid"));

                if (uuid!=null) {

                    Cursor child_cursor = sqldb.rawQuery("SELECT object_id FROM 'CollectionItem' WHERE collection =?", new String[]{uuid});
                    List<String> listTitle = new ArrayList<String>();
                    while (child_cursor.moveToNext()) {
                        Log.v("yoyo", child_cursor.getString(0));
                        // Runs one lookup per collection item; titles are appended in the order
                        // CollectionItem returns them, and the ORDER BY only sorts rows sharing
                        // this one uuid.
                        Cursor publi = sqldb.rawQuery("SELECT title FROM 'Publication' WHERE uuid=? ORDER BY title", new String[]{child_cursor.getString(0)});
                        while (publi.moveToNext()) {
                            listTitle.add(publi.getString(0));
                        }
                        publi.close();
                    }
                    child_cursor.close();
                    // Keys the children by the header just added; if two collections share a name,
                    // the later one's titles replace the earlier one's.
                    listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), listTitle); // Header, Child data
                }
            }
            header_cursor.close();
        }
        // The adapter is always created, with empty lists when the intro is not finished, so
        // onCreateView never receives a null adapter.
        mAdapter = new BookmarkList(getActivity(), listDataHeader, listDataChild);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the fragment_author layout, which must contain an ExpandableListView with the id
        // android.R.id.list.
        View view = inflater.inflate(R.layout.fragment_author, container, false);

        // Set up the ListView
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // Depends on onCreateView having run, since mListView is only assigned there.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }

}
