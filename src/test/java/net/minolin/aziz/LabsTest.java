/*
 * Exercises the switches and storage button of tab 7 on a library opened from the device. Changing
 * a switch or the sort makes the app bring up a new MainActivity, and reopened waits for that
 * replacement and makes it the driver's current activity before the test continues. tearDown
 * resets Store as well as stopping the driver, so a product owned in one test is not owned in the
 * next.
 */
package net.minolin.aziz;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.Switch;

import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.util.iap.googleplay.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LABS of a library on the device (the switches recreate the screen, which the demo would leave). */
@RunWith(RobolectricTestRunner.class)
public class LabsTest {
    private final AppDriver app = new AppDriver();
    /**
     * Replaced after every reopen, because the earlier instance no longer shows the library.
     */
    private MainActivity activity;

    @Before
    public void openLocalLibrary() throws Exception {
        activity = app.openLocalLibrary();
    }

    @After
    public void tearDown() {
        Store.reset();
        app.stop();
    }

    /**
     * Polls until the controller holds an activity other than before, with its drawer and a
     * PapersFragment holding both papers of the local library. It then stores that activity in
     * app.activity so later driver calls use the new screen.
     */
    private MainActivity reopened(MainActivity before) {
        AppDriver.waitFor("the reopened library", () -> app.controller.get() != before
                && app.controller.get().findViewById(R.id.drawer_layout) != null
                && app.controller.get().getFragmentManager().findFragmentById(R.id.container) instanceof PapersFragment
                && ((PapersFragment) app.controller.get().getFragmentManager().findFragmentById(R.id.container)).allPapers.size() == 2);
        app.activity = app.controller.get();
        return app.activity;
    }

    @Test
    public void altmetricBadgesComeFromTheAltmetricAddressWhenSortedByThem() {
        ((Switch) app.openTab(7).getView().findViewById(R.id.switch_show_altmetric)).setChecked(true);
        // Idling lets the confirmation dialog raised by the switch appear before its positive
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity = reopened(activity);

        // Marks the sort-type product as owned in Store before the sort menu is opened.
        Store.own("net.minolin.mendez.articles.sorttype");
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_sort));
        // The sort choices are shown in a ListPopupWindow; its first row is built straight from
        // the adapter to reach the radio button.
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        View row = popup.getListView().getAdapter().getView(0, null, popup.getListView());
        ((RadioButton) row.findViewById(R.id.sortbutton_altmetric)).performClick();
        activity = reopened(activity);

        PapersFragment articles = (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // Polls until the first paper carries the score 950, and the title check then shows which
        // paper that is.
        AppDriver.waitFor("the scores", () -> articles.allPapers.get(0).altmetric_score == 950f);
        assertEquals("Origin of species", articles.allPapers.get(0).title);
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_altmetric).getVisibility());

        ((Switch) app.openTab(7).getView().findViewById(R.id.switch_show_altmetric)).setChecked(false);
        // Turning the switch off must also move the sort back to last imported.
        assertEquals(R.id.sortbutton_lastimported, activity.getSortType());
    }

    @Test
    public void theFastLoadSwitchReopensWithTheSetting() {
        // Flips whichever state the library opened with, so the test holds either way.
        boolean before = activity.isFastLoadEnabled();
        ((Switch) app.openTab(7).getView().findViewById(R.id.switch_fastload_settings)).setChecked(!before);
        // Reading the setting from the reopened activity shows it survived the recreation.
        assertEquals(!before, reopened(activity).isFastLoadEnabled());
    }

    @Test
    public void aLocalLibraryKeepsItsFilesWhereTheyAre() {
        app.openTab(7).getView().findViewById(R.id.button_storage_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // For a library on the device, the storage button shows the problem message instead of a
        // move choice, and the dialog stays open.
        assertEquals(activity.getString(R.string.storage_dialog_message_problem),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
