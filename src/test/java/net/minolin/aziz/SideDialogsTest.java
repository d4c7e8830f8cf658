/*
 * Robolectric tests of the update-log dialog shown when the demo library opens, the rate-us dialog
 * that follows repeated visits to ARTICLES, and BookmarksFragment attached by hand to the
 * container. The update and rate flows keep their state in the activity's shared preferences
 * ("lastUpdateDate", "askForRating"), so tests either read those values back or seed them before
 * launch. The bookmarks test builds a Papers database at a relative path and removes it and its
 * parent folders afterwards.
 */
package net.minolin.aziz;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import net.minolin.aziz.ui.fragments.BookmarksFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update and rate-us dialogs around ARTICLES, and the bookmarks screen that no drawer row opens. */
@RunWith(RobolectricTestRunner.class)
public class SideDialogsTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.stop();
    }

    private static boolean updateShown() {
        // True if any dialog that is still showing contains the update web view; dismissed dialogs
        // stay in the list, so isShowing is checked as well.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.webView_update) != null);
    }

    @Test
    public void aNewerUpdateShowsItsLogOnceAndDismissStoresItsDate() throws Exception {
        MainActivity activity = app.openDemoLibrary();
        Dialog update = AppDriver.shownDialogWith(R.id.webView_update);
        // The dialog's web view must have loaded the update log URL.
        assertEquals(activity.getString(R.string.update_log_url), shadowOf((WebView) update.findViewById(R.id.webView_update)).getLastLoadedUrl());
        update.findViewById(R.id.button_updatelog_dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing stores 1700000000000L under lastUpdateDate; that stored value is what keeps
        // the same log from being shown again.
        assertEquals(1700000000000L, activity.getSharedPreferences().getLong("lastUpdateDate", 0));
        app.openTab(0);
        assertFalse(updateShown());
    }

    @Test
    public void anUpdateNoNewerThanTheStoredOneIsNotShown() throws Exception {
        // Seeding "PFAPrefs" with that same value before launch makes the update no newer than the
        // stored one, so no dialog appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("PFAPrefs", 0).edit().putLong("lastUpdateDate", 1700000000000L).apply();
        app.openDemoLibrary();
        assertFalse(updateShown());
    }

    @Test
    public void theTenthArticlesViewAsksForARatingUntilToldNotTo() throws Exception {
        MainActivity activity = app.openDemoLibrary();
        // Opening the library counts as the first ARTICLES view, so views 2 to 10 bring the count
        // to ten, the point at which the rate dialog appears.
        for (int view = 2; view <= 10; view++) {
            app.openTab(5);
            app.openTab(0);
        }
        Dialog rate = AppDriver.shownDialogWith(R.id.button_rateus);
        rate.findViewById(R.id.button_rateus).performClick();
        assertEquals("market://details?id=net.minolin.mendez", AppDriver.waitForStarted(activity, Intent.ACTION_VIEW).getData().toString());
        // checkActivities(true) makes Robolectric throw when no activity resolves the intent,
        // which drives the rate button into its error toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        rate.findViewById(R.id.button_rateus).performClick();
        assertEquals(activity.getString(R.string.alert_error), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).checkActivities(false);
        rate.findViewById(R.id.button_dismiss_forever).performClick();
        // Dismiss forever sets askForRating to false; afterwards ten more calls, which would
        // otherwise include a tenth, all answer false.
        assertFalse(activity.getSharedPreferences().getBoolean("askForRating", true));
        for (int i = 0; i < 10; i++)
            assertFalse(activity.timeToRate());
    }

    @Test
    public void timeToRateComesEveryTenthCall() throws Exception {
        MainActivity activity = app.launch();
        boolean[] answers = new boolean[20];
        for (int i = 0; i < 20; i++)
            answers[i] = activity.timeToRate();
        boolean[] expected = new boolean[20];
        // Only the 10th and 20th calls, indices 9 and 19, answer true.
        expected[9] = expected[19] = true;
        assertTrue(Arrays.equals(expected, answers));
    }

    @Test
    public void theBookmarksScreenListsItsCollectionsAndTheirPublications() throws Exception {
        // The path is relative to the working directory; the finally block deletes the database
        // and then each parent from the deepest up, because File.delete removes only empty
        // folders.
        File db = new File("data/data/net.minolin.papers/databases/Papers.db");
        try {
            Fixtures.library("papers3.sql", db);
            MainActivity activity = app.openDemoLibrary();
            BookmarksFragment bookmarks = new BookmarksFragment();
            bookmarks.setIntroFinished(true);
            // No drawer row opens bookmarks, so the fragment is put into the container directly;
            // commitNow attaches it before its view is read.
            activity.getFragmentManager().beginTransaction().replace(R.id.container, bookmarks).commitNow();
            ExpandableListView list = (ExpandableListView) bookmarks.getView().findViewById(android.R.id.list);
            // The papers3.sql fixture holds one collection, "Quantum", with two publications.
            assertEquals(1, list.getExpandableListAdapter().getGroupCount());
            assertEquals("Quantum", list.getExpandableListAdapter().getGroup(0));
            assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        } finally {
            SQLiteDatabase.deleteDatabase(db);
            new File("data/data/net.minolin.papers/databases").delete();
            new File("data/data/net.minolin.papers").delete();
            new File("data/data").delete();
            new File("data").delete();
        }
    }
}
