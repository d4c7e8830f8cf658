/*
 * Drives the article list of the demo library through its menus, search, PDF icons and cards, and
 * checks what the grid then shows. The setup opens the demo library and waits until the grid holds
 * six rows. titles() reads the grid adapter, and every check goes through it, so each assertion
 * sees the list as the fragment last built it. The sort and search options are changed the way a
 * user changes them: an options-menu item opens a popup, and a radio button in that popup is
 * clicked. The matches() helper skips the UI: it sets the search type on the fragment and reads
 * the fragment's paper list directly.
 */
package net.minolin.aziz;

import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;

import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest {
    private final AppDriver app = new AppDriver();
    private MainActivity activity;
    private PapersFragment articles;

    @Before
    public void openArticles() throws Exception {
        activity = app.openDemoLibrary();
        articles = (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Setup waits for all six demo papers. Any test that starts before the grid is filled
        // would otherwise see an empty or partial list.
        AppDriver.waitFor("the papers", () -> titles().size() == 6);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private List<String> titles() {
        // The adapter can be null before the fragment's first load, so the loop condition checks
        // for null and returns an empty list instead of throwing.
        ListAdapter adapter = ((GridView) articles.getView().findViewById(R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add(((PaperData) adapter.getItem(i)).title);
        return titles;
    }

    private void menu(int id) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(id);
        activity.onOptionsItemSelected(item);
    }

    /**
     * The popup's first row holds every radio button, so getView(0, …) is built and the requested
     * button is found by its id within that row.
     */
    private void choose(int menuId, int radioId) {
        menu(menuId);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        View row = popup.getListView().getAdapter().getView(0, null, popup.getListView());
        ((RadioButton) row.findViewById(radioId)).performClick();
    }

    /**
     * Index 0 is null, so the paper numbers used by order() and the sort table start at 1. For
     * example, order(3) yields the single title "A mathematical theory of communication".
     */
    private static final String[] TITLES = {null, "Molecular structure of nucleic acids",
            "On the electrodynamics of moving bodies", "A mathematical theory of communication",
            "Computing machinery and intelligence", "Reading notes on the double helix",
            "Deep residual learning for image recognition"};

    private static List<String> order(int... papers) {
        List<String> titles = new ArrayList<>();
        for (int p : papers)
            titles.add(TITLES[p]);
        return titles;
    }

    private View row(String title) {
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        // Builds a fresh view for the row whose title matches. If no row matches, indexOf returns
        // -1, which would reach the adapter as the position.
        return grid.getAdapter().getView(titles().indexOf(title), null, grid);
    }

    @Test
    public void sortsByEachOptionInBothDirections() {
        // Each row holds a radio-button id and then six paper numbers, the order the grid shows
        // right after that option is chosen. For the title option, 5, 2, 1, 6, 4, 3 puts "Reading
        // notes on the double helix" first.
        int[][] expected = {
                {R.id.sortbutton_title, 5, 2, 1, 6, 4, 3}, {R.id.sortbutton_authors, 1, 4, 3, 6, 2, 5},
                {R.id.sortbutton_years, 6, 5, 1, 4, 3, 2}, {R.id.sortbutton_journal, 5, 1, 4, 6, 3, 2},
                {R.id.sortbutton_label, 2, 5, 3, 6, 1, 4}, {R.id.sortbutton_rating, 1, 6, 2, 3, 4, 5},
                {R.id.sortbutton_flagged, 1, 3, 5, 2, 6, 4}, {R.id.sortbutton_tags, 2, 3, 5, 1, 6, 4},
                {R.id.sortbutton_lastread, 5, 6, 1, 3, 2, 4}, {R.id.sortbutton_pdfAvailable, 5, 2, 1, 6, 4, 3},
                {R.id.sortbutton_lastimported, 6, 5, 4, 3, 1, 2}};
        for (int[] option : expected) {
            choose(R.id.action_sort, option[0]);
            // copyOfRange(option, 1, 7) skips the id and takes exactly the six paper numbers.
            List<String> descending = order(Arrays.copyOfRange(option, 1, 7));
            assertEquals(descending, titles());
            // Flipping the direction must give exactly the reverse order. The second flip restores
            // the first direction, so every option starts from the same state.
            menu(R.id.action_sort_direction);
            Collections.reverse(descending);
            assertEquals(descending, titles());
            menu(R.id.action_sort_direction);
        }
    }

    private void search(String query) {
        // Sends the search the way the system delivers one, as a new ACTION_SEARCH intent. Idling
        // the main looper then lets the fragment finish filtering before titles() is read.
        app.controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSearchFieldDecidesWhatASearchMatchesAndTheSummaryIconClosesIt() {
        search("crick");
        assertEquals(1, titles().size());   // the summary row only: no title holds "crick"
        // Switching the search field to authors makes the same query match two papers: the summary
        // row comes first, then the matches.
        choose(R.id.action_search_config, R.id.button_searchauthors);
        search("crick");
        List<String> found = titles();
        assertEquals(activity.getString(R.string.search_result_completed), found.get(0));
        // Compared as sets, because the order of the two matching rows is not checked here.
        assertEquals(new HashSet<>(order(1, 5)), new HashSet<>(found.subList(1, 3)));

        // The summary row's PDF icon closes the search. The test passes only once all six papers
        // show again.
        row(found.get(0)).findViewById(R.id.pdfOn).performClick();
        AppDriver.waitFor("the full list", () -> titles().size() == 6);
    }

    @Test
    public void aPdfDownloadsFromTheDemoAddressOpensAndOpensAgainWithoutDownloading() {
        // The expected local path of the first paper's PDF after its download.
        File pdf = new File(activity.getAppFilesDir() + "/mendez/Library.papers2/Files/watson1953.pdf");
        row(TITLES[1]).findViewById(R.id.pdfOn).performClick();
        app.grantStorage();
        Intent view = AppDriver.waitForStarted(activity, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        // A viewer may only read the file: the write-grant flag must be clear.
        assertEquals(0, view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertTrue(pdf.isFile());

        // The file's modification time is set to 1000 ms, and the library is then reloaded and
        // re-sorted. If it is still 1000 after the second tap, that tap opened the existing file
        // without downloading it again.
        pdf.setLastModified(1000);
        articles.refManager.getAllPapers(articles, "");
        articles.sort();
        row(TITLES[1]).findViewById(R.id.pdfOn).performClick();
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(view.getData(), again.getData());
        assertEquals(0, again.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertEquals(1000, pdf.lastModified());

        row(TITLES[1]).findViewById(R.id.img_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The share action wraps an ACTION_SEND_MULTIPLE intent, as a chooser would. Its first
        // stream must be the same content URI the viewer got.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(view.getData(), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void withCitationsShownACardCopiesItsCitekeyAndFlipsOnASwipe() {
        // Re-sorting rebuilds the cards so that they show the citation controls.
        activity.setShowCitation(true);
        articles.sort();
        View card = row(TITLES[1]);
        card.findViewById(R.id.button_citekey).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Checked against a pattern, not a fixed string, because the last two characters of the
        // citekey may vary within the ranges shown.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().matches("\\{Watson:1953[b-k][a-z]\\}"));

        // A drag of 350 px to the left: down at x 400, a move to 250, and up at 50, within 40 ms.
        // The card's own touch handling must treat this as a swipe and mark the paper as showing
        // its back side.
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50, 100, 0));
        assertTrue(((PaperData) ((GridView) articles.getView().findViewById(R.id.list)).getAdapter()
                .getItem(titles().indexOf(TITLES[1]))).showBackSide);
    }

    private List<String> matches(int searchType, String query) {
        // Sets the search type directly and calls getAllPapers with the fragment as its target.
        // The fragment's paper list is read right after that call, so the list must already be
        // filled when the call returns.
        articles.searchType = searchType;
        articles.refManager.getAllPapers(articles, query);
        List<String> found = new ArrayList<>();
        for (PaperData paper : articles.allPapers)
            found.add(paper.title);
        return found;
    }

    @Test
    public void eachSearchTypeMatchesItsOwnColumn() {
        String summary = activity.getString(R.string.search_result_completed);
        // subList(1, 2) drops the summary row and keeps only the first match. "THEORY" in capitals
        // also shows that the title search ignores case.
        assertEquals(order(3), matches(R.id.button_searchtitle, "THEORY").subList(1, 2));
        assertEquals(Arrays.asList(summary, TITLES[5], TITLES[1]), matches(R.id.button_searchauthors, "crick"));
        assertEquals(Arrays.asList(summary, TITLES[3]), matches(R.id.button_searchyears, "1948"));
        assertEquals(Arrays.asList(summary, TITLES[4], TITLES[3]), matches(R.id.button_searchtag, "information"));
        // A Papers 2 library names its journals in bundle_string, which the journal search does not read.
        assertEquals(Arrays.asList(summary), matches(R.id.button_searchjournal, "nature"));
        assertEquals(Arrays.asList(summary), matches(R.id.button_searchtitle, "no such words"));
        // With no match, the summary row's author text starts with "Found 0 ".
        assertTrue(articles.searchText.author.startsWith("Found 0 "));
        // An empty query returns all six papers and no summary row.
        assertEquals(6, matches(R.id.button_searchtitle, "").size());
    }
}
