/*
 * Drives a signed-in cloud library through two screens. On tab 7, the storage button's dialog
 * either starts FileTransferActivity, which moves downloaded PDFs under the app's folder on
 * external storage, or reports that the files are already there. On tab 5, the reset button
 * deletes the library database and returns to the first-start screen. Every dialog is answered
 * through answer, which drains the main looper around the click.
 */
package net.minolin.aziz;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.minolin.util.net.filetransfer.FileTransferActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Labs' storage move and Settings' reset, for a user of a cloud library. */
@RunWith(RobolectricTestRunner.class)
public class CloudUserScreensTest extends CloudTestBase {

    /**
     * Runs before every test, so each one starts from a signed-in cloud library built by
     * CloudTestBase's steps.
     */
    @Before
    public void openCloudLibrary() {
        signIn(R.id.button_dropbox_connect);
        autoWithEmail();
    }

    /**
     * Idles first so the dialog posted by the previous click is showing and getLatestAlertDialog
     * returns it, then idles again so the button's handler and anything it posts have run before
     * the caller asserts; button is one of AlertDialog's BUTTON_ constants.
     */
    private static void answer(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsMoveToInternalStorageAndTheNewFolderShows() throws Exception {
        // The PDF sits under the downloads path that the move must carry over; keeping the File
        // lets the test check afterwards that the original is gone.
        File pdf = Fixtures.file(new File(activity.getAppFilesDir() + "/mendez/Downloaded/darwin1859.pdf"), "%PDF darwin");
        View labs = app.openTab(7).getView();
        labs.findViewById(R.id.button_storage_settings).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Robolectric only records started activities, so the recorded intent is used to build and
        // run the transfer activity by hand.
        Intent move = AppDriver.waitForStarted(activity, FileTransferActivity.class);
        FileTransferActivity transfer = Robolectric.buildActivity(FileTransferActivity.class, move).setup().get();
        // The transfer calls finish once its work is done, which is what isFinishing reports here.
        AppDriver.waitFor("the copy", transfer::isFinishing);
        // Hands the transfer's result code and data back to MainActivity as the platform would,
        // and the idle after it lets the result handling finish before the checks.
        shadowOf(activity).receiveResult(move, shadowOf(transfer).getResultCode(), shadowOf(transfer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        String target = Environment.getExternalStorageDirectory() + "/Android/data/net.minolin.mendez/files";
        assertTrue(new File(target + "/mendez/Downloaded/darwin1859.pdf").isFile());
        assertFalse(pdf.exists());
        // The empty default makes a missing preference fail the comparison instead of throwing.
        assertEquals(target, activity.getSharedPreferences().getString("Download Folder", ""));
        // The tab is opened again so the label is read after the move, not from the view built
        // before it.
        assertEquals(activity.getString(R.string.settings_lab_storage_internal),
                ((TextView) app.openTab(7).getView().findViewById(R.id.textview_storage_value)).getText().toString());
    }

    @Test
    public void externalStorageSaysWhenTheFilesAreAlreadyThere() {
        app.openTab(7).getView().findViewById(R.id.button_storage_settings).performClick();
        // A negative answer leads to a second dialog, whose message is checked.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.storage_external_already_done_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void resetEverythingReturnsToTheFirstStartScreen() {
        // Any name passed to getDatabasePath gives a file in the databases folder, so its parent
        // is that folder.
        File databases = activity.getDatabasePath("x").getParentFile();
        app.openTab(5).getView().findViewById(R.id.button_resetall).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Polls app.controller rather than the test's activity field, since the first-start screen
        // is looked up on whatever activity the controller holds after the reset.
        AppDriver.waitFor("the first-start screen", () -> app.controller.get().findViewById(R.id.skipSync) != null);
        assertFalse(new File(databases, "mendez_library.sqlite").exists());
        assertTrue(app.controller.get().getSharedPreferences().getAll().keySet().stream().noneMatch(k -> k.equals("CLOUD_TYPE")));
    }
}
