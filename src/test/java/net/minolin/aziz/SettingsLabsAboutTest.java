/*
 * Robolectric tests of the demo library's SETTINGS tab (position 5) and ABOUT tab (position 6).
 * They check the intents that buttons and menu items start, the switches that change sorting and
 * card content, and the deletion of downloaded files. Each test opens a fresh demo library through
 * AppDriver and stops it afterwards. The helpers return a tab's root view, wait for an intent with
 * a given action, and accept a confirmation dialog.
 */
package net.minolin.aziz;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.Switch;
import android.widget.TextView;

import net.minolin.aziz.ui.fragments.AboutFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SETTINGS, LABS and ABOUT of the demo library. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLabsAboutTest {
    private final AppDriver app = new AppDriver();
    private MainActivity activity;

    @Before
    public void openDemoLibrary() throws Exception {
        activity = app.openDemoLibrary();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private View tab(int position) {
        // Opens the drawer position and returns the fragment's root view so buttons can be found
        // by id.
        return app.openTab(position).getView();
    }

    private Intent started(String action) {
        // Waits until AppDriver sees the activity start an intent with this action, then returns
        // that intent for inspection.
        return AppDriver.waitForStarted(activity, action);
    }

    private static void confirm() {
        // The first idle lets the alert dialog show; the second runs the work its positive button
        // posts, so the test's assertions see the result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsSendFeedbackOpenTheMailingListShowTheLibraryAndDonate() {
        View settings = tab(5);
        settings.findViewById(R.id.button_feedback).performClick();
        // Feedback wraps a SENDTO intent in a chooser, so the mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // For a mailto URI the scheme-specific part is the address itself.
        assertEquals(activity.getString(R.string.email_address), mail.getData().getSchemeSpecificPart());

        settings.findViewById(R.id.button_mailing_list).performClick();
        assertEquals(activity.getString(R.string.mailing_list_subscribe_online), started(Intent.ACTION_VIEW).getData().toString());
        // The demo library stores neither a reference manager nor a cloud.
        assertEquals("NOT SET", ((TextView) settings.findViewById(R.id.label_refType_value)).getText().toString());
        assertEquals("NOT SET", ((TextView) settings.findViewById(R.id.label_cloudType_value)).getText().toString());

        settings.findViewById(R.id.button_donate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Donate switches the container to AboutFragment and opens its donate dialog, the one
        // holding rl_donate.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
        assertTrue(AppDriver.shownDialogWith(R.id.rl_donate).isShowing());
    }

    @Test
    public void labelsOffResetsARatingSortAndCitationsShowOnTheCards() {
        // A rating sort is set first, so that turning labels off can be seen to reset it to last
        // imported.
        activity.setSortType(R.id.sortbutton_rating);
        View settings = tab(5);
        ((Switch) settings.findViewById(R.id.switch_showlabel)).setChecked(false);
        assertEquals(R.id.sortbutton_lastimported, activity.getSortType());
        assertFalse(activity.isShowLabelChecked());
        // A pause and resume cycle checks that the labels-off choice survives the lifecycle rather
        // than living only in the switch.
        app.controller.pause().resume();
        assertFalse(activity.isShowLabelChecked());
        ((Switch) settings.findViewById(R.id.switch_citation)).setChecked(true);

        PapersFragment articles = (PapersFragment) app.openTab(0);
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        View card = grid.getAdapter().getView(0, null, grid);
        // With citations on, each card's cite key label starts with "Cite key: ", and the rating
        // image is invisible.
        assertTrue(((TextView) card.findViewById(R.id.label_citekey)).getText().toString().startsWith("Cite key: "));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.ratingImg).getVisibility());
    }

    @Test
    public void deletingTheDownloadedFilesEmptiesTheDownloadFolder() throws Exception {
        // Puts a file with a "%PDF" body into the library's Files folder under the app files
        // directory; deleting all files after confirmation must remove it.
        File pdf = Fixtures.file(new File(activity.getAppFilesDir() + "/mendez/Library.papers2/Files/he2016.pdf"), "%PDF");
        tab(5).findViewById(R.id.button_delete_all_files).performClick();
        confirm();
        assertFalse(pdf.exists());
    }

    @Test
    public void aboutLinksVersionRateAndDonate() {
        View about = tab(6);
        assertEquals("version 2018.0.1-b71 (build 1300071)", ((TextView) about.findViewById(R.id.version_label)).getText().toString());
        int[] links = {R.id.www, R.id.gplus, R.id.linkedin, R.id.logo_yohan, R.id.ll_eastover, R.id.ll_friedchicken,
                R.id.ll_ezprepnancy, R.id.ll_azizlite, R.id.ll_ezpaperz, R.id.ll_zotez, R.id.twitter, R.id.facebook};
        for (int link : links) {
            about.findViewById(link).performClick();
            // Every link must start a VIEW intent that carries a URI.
            assertTrue(started(Intent.ACTION_VIEW).getData() != null);
        }
        MenuItem rate = shadowOf(activity).getOptionsMenu().findItem(R.id.action_rate);
        activity.onOptionsItemSelected(rate);
        // Rate opens the store page for the app package through a market URI.
        assertEquals("market://details?id=net.minolin.mendez", started(Intent.ACTION_VIEW).getData().toString());
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.action_donate));
        assertTrue(AppDriver.shownDialogWith(R.id.rl_donate).isShowing());
    }

}
