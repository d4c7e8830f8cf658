/*
 * Walks the author, collection and tag tabs of the demo library through one shared routine,
 * browse. It checks a tab's group headers, opens one group and counts its papers, toggles
 * expand-all twice, reverses the sort, and runs a search. Each helper drives views the way a tap
 * or menu pick would, then idles the main looper so the app's reaction is complete before the next
 * assertion. The tag test goes on from a search to open a paper's PDF.
 */
package net.minolin.aziz;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minolin.aziz.ui.fragments.data.PaperData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AUTHORS, COLLECTIONS and TAGS of the demo library, opened through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
    private final AppDriver app = new AppDriver();
    private MainActivity activity;

    @Before
    public void openLibrary() throws Exception {
        activity = app.openDemoLibrary();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Header names come from the adapter's group objects via toString, in adapter order.
     */
    private static List<String> groups(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++)
            names.add(adapter.getGroup(i).toString());
        return names;
    }

    /**
     * The click needs a flat list position, not a group index, because expanded groups above add
     * child rows. With group 0 expanded and showing two papers, group 1 sits at flat position 3.
     */
    private static void tapGroup(ExpandableListView list, int group) {
        View header = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        list.performItemClick(header, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the item from the options menu Robolectric recorded, which is what choosing it in the
     * action bar does.
     */
    private void menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers a search the way the search widget would: a new ACTION_SEARCH intent carrying the
     * query under SearchManager.QUERY.
     */
    private void search(String query) {
        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Browses a tab: headers, a header's papers, collapse and expand all, reverse, search. */
    private ExpandableListView browse(int tab, int listId, int sortId, List<String> headers, String opened, int papers,
                                      String query, int found) {
        Fragment fragment = app.openTab(tab);
        ExpandableListView list = (ExpandableListView) fragment.getView().findViewById(listId);
        assertEquals(headers, groups(list));

        // opened must be one of headers; otherwise indexOf returns -1 and the tap and checks use
        // an invalid group.
        int group = headers.indexOf(opened);
        tapGroup(list, group);
        assertTrue(list.isGroupExpanded(group));
        assertEquals(papers, list.getExpandableListAdapter().getChildrenCount(group));

        // The first pick collapses all groups and the second expands them again, so the opened
        // group is checked after each.
        menu(R.id.action_expandcollapse);
        assertFalse(list.isGroupExpanded(group));
        menu(R.id.action_expandcollapse);
        assertTrue(list.isGroupExpanded(group));

        menu(sortId);
        // Reversing a copy keeps the caller's headers list unchanged.
        List<String> reversed = new ArrayList<>(headers);
        Collections.reverse(reversed);
        assertEquals(reversed, groups(list));

        search(query);
        ListView results = (ListView) fragment.getView().findViewById(R.id.searchListView);
        // The first row of the search list is a PaperData whose title is the search-completed
        // message; the group count then shows how many headers match.
        assertEquals(activity.getString(R.string.search_result_completed),
                ((PaperData) results.getAdapter().getItem(0)).title);
        assertEquals(found, list.getExpandableListAdapter().getGroupCount());
        return list;
    }

    @Test
    public void authors() {
        // Six authors: Crick has two papers, and "ein" leaves one group.
        browse(1, android.R.id.list, R.id.action_sortauthors,
                Arrays.asList("Crick, F", "Einstein, A", "He, K", "Shannon, C", "Turing, A", "Watson, J"),
                "Crick, F", 2, "ein", 1);
    }

    @Test
    public void collections() {
        browse(2, R.id.collectionListLbl, R.id.action_sortcollections,
                Arrays.asList("Classics/", "Classics/Biology/", "Reading list/"), "Reading list/", 2, "read", 1);
    }

    @Test
    public void tagsAndAPdfFromAChildRow() {
        ExpandableListView list = browse(3, android.R.id.list, R.id.action_sorttags,
                Arrays.asList("Computing", "Genetics", "Information theory", "Physics"), "Physics", 1, "gen", 1);
        // A second search narrows the list, so the group tapped next is the first one left after
        // it.
        search("physics");
        tapGroup(list, 0);
        View paper = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        paper.findViewById(R.id.pdf).performClick();
        // The view intent is checked only after storage permission is granted following the PDF
        // tap.
        app.grantStorage();
        assertEquals("application/pdf", AppDriver.waitForStarted(activity, Intent.ACTION_VIEW).getType());
    }
}
