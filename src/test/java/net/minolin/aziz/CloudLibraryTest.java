/*
 * Runs the cloud-library flows from the first-start screen to an open library: each cloud button
 * signs in, "Auto" or manual browsing finds the library, and PDFs come down from the cloud folder.
 * It inherits the filled cloud folder, the launched app and the shared sign-in, open and sync
 * steps from CloudTestBase. The tests also cover what must happen on failure and abandonment: a
 * missing PDF, a cloud folder that cannot be listed, a missing password, and Cancel or Back at
 * each dialog. After each of these the first-start screen must still work. Other tests check that
 * "Auto" finds libraries of other reference managers, including a newest zipped checkpoint.
 */
package net.minolin.aziz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.dropbox.DropboxManagerV2;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.util.Util;
import net.minolin.util.iap.googleplay.Store;
import net.minolin.util.net.filetransfer.FileChooserActivity;
import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Mendeley library in the cloud: sign in, "Auto", the e-mail, the library, then a PDF from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudLibraryTest extends CloudTestBase {
    private File newton() {
        // The cloud file's name has spaces, so it tests the name encoding that assertViewed
        // expects for the local download.
        return cloud("Mendeley Desktop/Downloaded/Newton - 1687 - Principia.pdf");
    }

    /** Signs in, opens the library by "Auto", then Darwin's PDF and Newton's, whose name Mendeley stores URL-encoded. */
    private void openBothPdfs(int cloudButton) {
        signIn(cloudButton);
        PapersFragment articles = autoWithEmail();
        openDarwinPdf(articles);
        openPdf(articles, "Principia", newton());
    }

    /** On a tab's list, opens the groups until a paper of that title shows, and taps its PDF icon. */
    private void openPdfOnTab(int tab, int listId, String title, File cloudFile) {
        // Each group header is clicked and the main looper idled so the group expands and its
        // children exist before they are scanned. The scan stops at the first matching title. If
        // no group holds it, the test fails with an AssertionError.
        ExpandableListView list = (ExpandableListView) app.openTab(tab).getView().findViewById(listId);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            View header = adapter.getGroupView(group, false, null, list);
            list.performItemClick(header, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
            shadowOf(Looper.getMainLooper()).idle();
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, list);
                TextView label = (TextView) row.findViewById(R.id.title);
                if (label != null && label.getText().toString().equals(title)) {
                    row.findViewById(R.id.pdf).performClick();
                    app.grantStorage();
                    assertViewed(cloudFile);
                    return;
                }
            }
        }
        throw new AssertionError("no paper " + title + " on tab " + tab);
    }

    @Test
    public void dropbox() {
        openBothPdfs(R.id.button_dropbox_connect);

        // AUTHORS, COLLECTIONS and TAGS fetch a PDF from the library folder too.
        Store.own("net.minolin.mendez.authors", "net.minolin.mendez.collections", "net.minolin.mendez.tags");
        File darwin = cloud("Mendeley Desktop/Downloaded/darwin1859.pdf");
        // Each row gives a tab index, its list id, a paper title and the cloud file whose bytes
        // the viewer must get.
        Object[][] tabs = {{1, android.R.id.list, "Principia", newton()}, {2, R.id.collectionListLbl, "Origin of species", darwin},
                {3, android.R.id.list, "Origin of species", darwin}};
        for (Object[] tab : tabs) {
            // Deleting the app's local library folder before each tab forces a fresh download.
            // Without it, a PDF fetched on an earlier tab would be opened from disk, and the tab's
            // own download path would go untested.
            Util.deleteFolder(activity.getAppFilesDir() + "/mendez");
            openPdfOnTab((int) tab[0], (int) tab[1], (String) tab[2], (File) tab[3]);
        }

        // A cloud user is not in demo mode: the SYNC tab opens.
        assertTrue(app.openTab(4) instanceof SyncFragment);
    }

    @Test
    public void aRetrieverWithoutSignInStartsTheSignInAndOpensNothing() {
        // A new manager that has not signed in. The cancelled download-folder result then starts
        // retrieval, which must ask for sign-in first.
        activity.cloudManager = new DropboxManagerV2(activity);
        activity.setChosenDownloadDir(Activity.RESULT_CANCELED, null);
        Dialog login = AppDriver.shownDialogWith(R.id.field_mendeley_email);
        ((EditText) login.findViewById(R.id.field_mendeley_email)).setText("me");
        login.findViewById(R.id.button_mendeley_option_ok).performClick();
        // Waits until the manager reports SIGNING_IN. Idling the looper then lets any follow-up
        // run before the screen and the toast are checked.
        AppDriver.waitFor("the sign-in", () -> activity.cloudManager.signInStatus == CloudManager.SignInStatus.SIGNING_IN);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.skipSync).isShown());
        // No toast may appear: a retrieval that started a sign-in must not report a failure.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleDrive() {
        openBothPdfs(R.id.button_gdrive_connect);
    }

    @Test
    public void oneDrive() {
        openBothPdfs(R.id.button_onedrive_connect);
    }

    private void signInToOwnCloud() {
        activity.findViewById(R.id.button_owncloud).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        ((EditText) setup.findViewById(R.id.field_owncloud_base_url)).setText("https://cloud.example.org");
        ((EditText) setup.findViewById(R.id.field_owncloud_login)).setText("me");
        ((EditText) setup.findViewById(R.id.field_owncloud_password)).setText("secret");
        setup.findViewById(R.id.button_owncloud_option_ok).performClick();
    }

    @Test
    public void ownCloud() {
        signInToOwnCloud();
        PapersFragment articles = autoWithEmail();
        openDarwinPdf(articles);

        // A PDF gone from the cloud ends its download with an error.
        newton().delete();
        // Taps the PDF icon of every row with that title after the cloud file is deleted. The test
        // then waits only for the download count to drop to zero, so the download must end even
        // though it failed.
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        for (int row = 0; row < grid.getAdapter().getCount(); row++)
            if (((PaperData) grid.getAdapter().getItem(row)).title.equals("Principia"))
                grid.getAdapter().getView(row, null, grid).findViewById(R.id.pdfOn).performClick();
        AppDriver.waitFor("the failed download", () -> activity.getDownloadingCount() == 0);
    }

    @Test
    public void ownCloudSignsOutWhenItsFilesCannotBeListed() throws Exception {
        // A plain file where the cloud folder should be makes listing fail. The manager must then
        // stop linking and end SIGNED_OUT.
        File storage = new File(System.getProperty("cloud.folder"));
        Util.deleteFolder(storage.getPath());
        Fixtures.file(storage, "a file where the account's folder should be");
        signInToOwnCloud();
        AppDriver.waitFor("the sign-out", () -> !activity.cloudManager.linkingStarted
                && activity.cloudManager.signInStatus == CloudManager.SignInStatus.SIGNED_OUT);
    }

    @Test
    public void ownCloudAsksAgainForAMissingPasswordAndSignsIn() throws Exception {
        // The app is stopped first so that the preferences, library copy and credentials written
        // next are present when it launches again.
        app.stop();
        Context context = RuntimeEnvironment.getApplication();
        // The preferences mark the first start as done and select this cloud type and reference
        // manager, so the launch goes straight to restoring the saved sign-in.
        context.getSharedPreferences("PFAPrefs", 0).edit().putBoolean("isFirstTime", false).putString("IntroSkipped", "false")
                .putString("CLOUD_TYPE", "OwnCloud").putString("REF_MANAGER_TYPE", "Mendeley").apply();
        Fixtures.library("mendeley.sql", new File(activity.getDatabasePath("x").getParent(), "mendez_library.sqlite"));
        SQLiteDatabase credentials = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath("ownCloud.db"), "", null);
        credentials.execSQL("CREATE TABLE IF NOT EXISTS credentials(url, login, password)");
        credentials.execSQL("INSERT INTO credentials VALUES (?, ?, ?)", new Object[]{"https://cloud.example.org", "me", ""});
        activity = app.launch();
        Dialog[] password = new Dialog[1];
        // The one-element array carries the dialog out of the lambda. The wait stores whichever
        // shown dialog has a password field, and the test passes only once such a dialog exists.
        AppDriver.waitFor("the password question", () -> (password[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.field_owncloud_password) != null).findFirst().orElse(null)) != null);
        ((EditText) password[0].findViewById(R.id.field_owncloud_password)).setText("secret");
        password[0].findViewById(R.id.button_owncloud_option_ok).performClick();
        AppDriver.waitFor("the sign-in", () -> activity.cloudManager.signInStatus == CloudManager.SignInStatus.SIGNED_IN);
    }

    /** The cloud browser's rows, and a tap on the named one. */
    private static void tapCloudRow(Dialog browser, String name) {
        // Scans the browser's rows by their visible name and clicks the first match. If no row has
        // that name, the test fails.
        ListView list = (ListView) browser.findViewById(R.id.listview_filebrowser);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String label = ((TextView) row.findViewById(R.id.textview_file_name)).getText().toString();
            if (label.equals(name)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void waitForRow(Dialog browser, String name) {
        // Polls the adapter items' filenames rather than built views, because listing in the
        // browser runs asynchronously.
        AppDriver.waitFor(name, () -> {
            ListView list = (ListView) browser.findViewById(R.id.listview_filebrowser);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                if (((CloudFile) list.getAdapter().getItem(i)).filename.equals(name))
                    return true;
            return false;
        });
    }

    private Dialog waitForBrowser(Dialog previous) {
        // The browser must be a dialog other than previous and must be showing. Otherwise a file
        // browser already open would satisfy the wait before the new one opens.
        AppDriver.waitFor("the cloud browser", () -> ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().findViewById(R.id.listview_filebrowser) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Enters each folder of the path in turn, then waits for the named row. */
    private static void enter(Dialog browser, String path, String row) {
        // Splitting on "/" leaves an empty piece for a trailing slash, or a single empty piece
        // when the path is "". Those pieces are skipped, so an empty path stays at the top folder.
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            waitForRow(browser, name);
            tapCloudRow(browser, name);
        }
        waitForRow(browser, row);
    }

    /** Enters the folder, then selects the named file and taps Choose. */
    private static void choose(Dialog browser, String folder, String file) {
        enter(browser, folder, file);
        tapCloudRow(browser, file);
        browser.findViewById(R.id.button_choose_folder).performClick();
    }

    /** Browses to the library in the folder, refusing a file that is no library, then to the PDF folder; the library's PDF and sync follow. */
    private void manualBrowsing(int cloudButton, String folder) throws Exception {
        // The library file's name begins with an e-mail address. The e-mail preference checked
        // later must come from that prefix.
        File library = Fixtures.library("mendeley.sql", cloud(folder + "me@example.org@www.mendeley.com.sqlite"));
        File darwin = Fixtures.file(cloud(folder + "Downloaded/darwin1859.pdf"), "%PDF-1.4 darwin, backup\n%%EOF\n");
        Fixtures.file(cloud("Research/notes.txt"), "not a library");
        cloud("Empty").mkdirs();
        signIn(cloudButton);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_POSITIVE);

        Dialog browser = waitForBrowser(null);
        // Choosing a text file must be refused with a toast while the browser stays open. ".."
        // then goes back up so the real folder can be entered from the top.
        choose(browser, "Research", "notes.txt");
        assertEquals(activity.getString(R.string.dialog_browser_filenotvalue_alert), ShadowToast.getTextOfLatestToast());
        assertTrue(browser.isShowing());
        tapCloudRow(browser, "..");
        choose(browser, folder, library.getName());

        // The PDF folder question is ready only once it is showing with its neutral button
        // visible. That button opens a second browser for the PDF folder.
        AppDriver.waitFor("the PDF folder question", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Dialog folders = waitForBrowser(browser);
        // An empty folder opens with only the ".." row.
        waitForRow(folders, "Empty");
        tapCloudRow(folders, "Empty");
        // A count of 1 means the empty folder lists only its ".." row.
        AppDriver.waitFor("the empty folder", () -> ((ListView) folders.findViewById(R.id.listview_filebrowser)).getAdapter().getCount() == 1);
        tapCloudRow(folders, "..");
        enter(folders, folder, "Downloaded");
        folders.findViewById(R.id.button_choose_folder).performClick();

        // The title count "(2)" shows the library opened with its two papers. checkChangeSync then
        // expects three after NEW_MENDELEY_PAPER is added.
        AppDriver.waitFor("the library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(2)"));
        assertEquals("me@example.org", activity.getSharedPreferences().getString("Mendeley Email", ""));
        openPdf((PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container), "Origin of species", darwin);
        checkChangeSync(library, NEW_MENDELEY_PAPER, 3);
    }

    @Test
    public void manualBrowsingOnDropbox() throws Exception {
        manualBrowsing(R.id.button_dropbox_connect, "Research/Mendeley backup/");
    }

    @Test
    public void manualBrowsingOnOneDrive() throws Exception {
        // The same flow two folders deep.
        manualBrowsing(R.id.button_onedrive_connect, "Research/Field seasons/Mendeley backup/");
    }

    @Test
    public void manualLibraryAtTheTopOfOneDrive() throws Exception {
        // An empty folder puts the library and its Downloaded folder at the top of the cloud.
        manualBrowsing(R.id.button_onedrive_connect, "");
    }

    @Test
    public void zoteroFoundByAuto() throws Exception {
        Fixtures.library("zotero.sql", new File(System.getProperty("cloud.folder"), "Zotero/zotero.sqlite"));
        // 0 means no version dialog is answered. The library must open with three papers.
        autoWithManager(R.id.radioButton_zotero, 0, 3);
        assertEquals("Zotero", activity.getSharedPreferences().getString("REF_MANAGER_TYPE", ""));
    }

    @Test
    public void papers2FoundByAuto() throws Exception {
        File library = new File(System.getProperty("cloud.folder"), "Papers2/Library.papers2/Database.papersdb");
        library.getParentFile().mkdirs();
        // The demo library asset is copied in as this manager's database file. "Auto" must then
        // open all six of its papers.
        Files.copy(new File("src/main/assets/demo_library.sqlite").toPath(), library.toPath());
        autoWithManager(R.id.radioButton_papers, R.id.button_option_ok, 6);
    }

    @Test
    public void papers3FoundByAutoFromItsNewestCheckpoint() throws Exception {
        File checkpoints = new File(System.getProperty("cloud.folder"), "Papers/Library.papers3/CompressedCheckpoints");
        File db = Fixtures.library("papers3.sql", new File(folder.getRoot(), "Database.papersdb"));
        // Two zipped checkpoints are given different modification times. Only the later one holds
        // the expected library: the older holds a different database. The expected count of 2
        // therefore shows that "Auto" picked the checkpoint with the later time.
        zip(db, new File(checkpoints, "Checkpoint-1400000000")).setLastModified(1400000000000L);
        zip(Fixtures.library("zotero.sql", new File(folder.getRoot(), "old.sqlite")), new File(checkpoints, "Checkpoint-1300000000"))
                .setLastModified(1300000000000L);
        new File(checkpoints.getParentFile(), "Patches").mkdirs();
        autoWithManager(R.id.radioButton_papers, R.id.button_option_cancel, 2);
        // The sibling Patches folder created above must be remembered in the preferences.
        assertEquals("Patches", activity.getSharedPreferences().getString("PatchesFolder", ""));
    }

    /** Dropbox on the current first-start screen (its warning comes once per screen), back from the sign-in screen. */
    private void tapDropbox(boolean warned) {
        // The activity is read from the controller again, because a cancel or reset can recreate
        // it. The driver must act on the same instance.
        activity = app.controller.get();
        app.activity = activity;
        if (!warned) {
            // When the warning has not yet been shown on this screen, signIn taps the button and
            // confirms the warning. Otherwise the tap goes straight to sign-in.
            signIn(R.id.button_dropbox_connect);
            return;
        }
        AppDriver.tap(activity, R.id.button_dropbox_connect);
        app.controller.pause().resume();
    }

    @Test
    public void aFailedOrAbandonedRetrievalLeavesAWorkingFirstStartScreen() {
        // Cancel, then Back, in the cloud browser: the recreated activity is a first-start screen.
        tapDropbox(false);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_POSITIVE);
        // The browser's Cancel must recreate the first-start screen.
        waitForBrowser(null).findViewById(R.id.button_cancel_file_browser).performClick();
        AppDriver.waitFor("the first-start screen", () -> app.controller.get().findViewById(R.id.skipSync) != null);
        tapDropbox(false);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_POSITIVE);
        waitForBrowser(null).onBackPressed();
        // Back in the browser must also leave a new activity instance showing the first-start
        // screen.
        AppDriver.waitFor("the first-start screen", () -> app.controller.get() != activity && app.controller.get().findViewById(R.id.skipSync) != null);

        // Back on the question, Cancel and Back in the e-mail dialog, then a mistyped e-mail: each time the cloud button
        // leads to the question again.
        tapDropbox(false);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_NEGATIVE);
        AppDriver.shownDialogWith(R.id.field_mendeley_email).findViewById(R.id.button_mendeley_option_cancel).performClick();
        tapDropbox(true);
        AppDriver.shownAlertDialog("the database question").onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the database question must keep the first start pending.
        assertTrue(activity.getSharedPreferences().getBoolean("isFirstTime", false));
        tapDropbox(true);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_NEGATIVE);
        AppDriver.shownDialogWith(R.id.field_mendeley_email).onBackPressed();
        tapDropbox(true);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_NEGATIVE);
        Dialog login = AppDriver.shownDialogWith(R.id.field_mendeley_email);
        ((EditText) login.findViewById(R.id.field_mendeley_email)).setText("mee");
        login.findViewById(R.id.button_mendeley_option_ok).performClick();
        // A mistyped e-mail finds no library. The expected toast joins the cancel and no-database
        // messages with a single space.
        String message = activity.getString(R.string.alert_oncancel) + " " + activity.getString(R.string.alert_nodatabase);
        AppDriver.waitFor("the message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.skipSync).isShown());
        assertTrue(activity.getSharedPreferences().getBoolean("isFirstTime", false));   // so at the next start too

        // Back on the PDF folder question, once the library file is chosen, abandons the retrieval too.
        tapDropbox(true);
        answerTheDatabaseQuestion(AlertDialog.BUTTON_POSITIVE);
        // The library file is chosen here, so Back on the PDF folder question abandons a retrieval
        // that is already half done.
        choose(waitForBrowser(null), "Mendeley Desktop", "me@www.mendeley.com.sqlite");
        AppDriver.shownAlertDialog("the PDF folder question").onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSharedPreferences().getBoolean("isFirstTime", false));
        // The abandoned retrieval leaves "Auto" as the config type, and the next attempt by "Auto"
        // must succeed.
        assertEquals("Auto", activity.getSharedPreferences().getString("CLOUD_DB_CONFIG_TYPE", ""));
        tapDropbox(true);
        autoWithEmail();
    }

    @Test
    public void resetEverythingInTheDemoReturnsToTheFirstStartScreen() {
        AppDriver.tap(activity, R.id.skipSync);
        AppDriver.waitFor("the demo library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(6)"));
        // Tab 5 holds the reset button, and its confirmation must lead back to the first-start
        // screen. A fresh Dropbox sign-in then works again.
        app.openTab(5).getView().findViewById(R.id.button_resetall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the first-start screen", () -> app.controller.get().findViewById(R.id.skipSync) != null);
        tapDropbox(false);
        autoWithEmail();
    }

    @Test
    public void cancelInTheLocalPdfFolderChooserKeepsTheFirstStartScreen() throws Exception {
        // The library is placed in local external storage, so the local file chooser finds it.
        File db = Fixtures.library("mendeley.sql", new File(Environment.getExternalStorageDirectory(), "Mendeley/me@www.mendeley.com.sqlite"));
        AppDriver.runForResult(activity, app.openChooser(), FileChooserActivity.class, chooser -> {
            AppDriver.tapRow(chooser, "Mendeley");
            AppDriver.tapRow(chooser, db.getName());
            chooser.findViewById(R.id.button_choose_folder).performClick();
        });
        AppDriver.shownAlertDialog("the PDF folder question").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The second chooser is the PDF folder chooser. Cancelling it must leave the first-start
        // screen showing and usable for a cloud sign-in.
        AppDriver.runForResult(activity, AppDriver.waitForStarted(activity, FileChooserActivity.class),
                FileChooserActivity.class,
                chooser -> chooser.findViewById(R.id.button_cancel_file_browser).performClick());
        assertTrue(activity.findViewById(R.id.skipSync).isShown());
        tapDropbox(false);
        autoWithEmail();
    }
}
