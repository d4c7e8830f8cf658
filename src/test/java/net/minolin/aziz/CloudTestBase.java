/*
 * Builds a fresh cloud folder with a library and two PDFs before each test, launches the app, and
 * supplies the flows the cloud tests share. The system property "cloud.folder" records where that
 * folder is, and every cloud path in the tests is built from it. DeviceDownloads replaces the
 * platform download manager so a download finishes as soon as it is enqueued. The helpers must be
 * called in flow order: sign in, answer the database question, give the e-mail, then open PDFs or
 * the sync tab. Several helpers re-read the activity, because a sync or a cancel can replace it.
 */
package net.minolin.aziz;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.util.Util;
import net.minolin.util.iap.googleplay.Store;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A cloud account filled with libraries, the app launched, and the flows that sign in and open a library. */
@Config(shadows = CloudTestBase.DeviceDownloads.class)
public abstract class CloudTestBase {
    /**
     * Each test gets its own temporary folder, so cloud files never carry over from one test to
     * the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected final AppDriver app = new AppDriver();
    protected MainActivity activity;

    @Before
    public void fillTheCloud() throws Exception {
        File cloud = folder.newFolder("cloud");
        // Set before launch, so the property points at this test's cloud folder from the app's
        // first start.
        System.setProperty("cloud.folder", cloud.getPath());
        Fixtures.library("mendeley.sql", new File(cloud, "Mendeley Desktop/me@www.mendeley.com.sqlite"));
        Fixtures.file(new File(cloud, "Mendeley Desktop/Downloaded/darwin1859.pdf"), "%PDF-1.4 darwin\n%%EOF\n");
        Fixtures.file(new File(cloud, "Mendeley Desktop/Downloaded/Newton - 1687 - Principia.pdf"), "%PDF-1.4 newton\n%%EOF\n");
        activity = app.launch();
        // Registers the pdf extension with the MIME map, so a viewer intent for a downloaded PDF
        // gets the type application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    @After
    public void tearDown() {
        // Clears the property and the purchases so the next test starts with no cloud folder and
        // no owned items.
        System.clearProperty("cloud.folder");
        Store.reset();
        app.stop();
    }

    /** Android's download service, which the OneDrive manager hands its downloads to: it fetches at once. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloads extends ShadowDownloadManager {
        /**
         * The byte length of the last file enqueue copied. query reports it as both bytes
         * downloaded and total size.
         */
        protected long size;

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Every query, whatever it asks for, gets one row with status SUCCESSFUL and the full
            // size, so any download the app polls is already done.
            MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            cursor.addRow(new Object[]{DownloadManager.STATUS_SUCCESSFUL, size, size});
            return cursor;
        }

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            // Calls the shadow's enqueue first to keep its id and request bookkeeping. It then
            // copies the source file to the requested destination at once, creating parent folders
            // and replacing any earlier copy.
            long id = super.enqueue(request);
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            try {
                File target = new File(shadow.getDestination().getPath());
                target.getParentFile().mkdirs();
                Files.copy(standin.LocalCloud.file(shadow.getUri().getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                size = target.length();
            } catch (IOException e) {
                // A failed copy fails the test at once, instead of surfacing later as a missing
                // file.
                throw new AssertionError(e);
            }
            return id;
        }
    }

    protected void tapCloud(int button) {
        AppDriver.tap(activity, button);
        // Confirms the dialog the cloud button opens, then idles the looper so the sign-in starts
        // before anything else runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_mendeley_option_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a cloud button and signs in as its sign-in screen would: Google Drive's account picker, Dropbox's return. */
    protected void signIn(int button) {
        tapCloud(button);
        if (button == R.id.button_gdrive_connect) {
            // Only this button asks for account access. The grant and the account picker's result
            // are fed in by hand, with the same request code the activity is given.
            activity.onRequestPermissionsResult(300, new String[]{android.Manifest.permission.GET_ACCOUNTS},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            Intent picker = AppDriver.waitForStarted(activity, "the account picker", intent -> intent.hasExtra("allowableAccountTypes"));
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.org"));
        }
        // Pausing and resuming the activity stands for coming back from the sign-in screen.
        app.controller.pause().resume();   // back from the sign-in screen
    }

    protected File cloud(String path) {
        return new File(System.getProperty("cloud.folder"), path);
    }

    /** Waits for the question where the library is ("Manual" or "Auto") and answers it. */
    protected static void answerTheDatabaseQuestion(int button) {
        AppDriver.shownAlertDialog("the database question").getButton(button).performClick();
    }

    /** After a sign-in: "Auto", the Mendeley e-mail, then the library's ARTICLES. */
    protected PapersFragment autoWithEmail() {
        // The negative button is "Auto". The e-mail dialog that follows is awaited before its
        // field is filled.
        answerTheDatabaseQuestion(AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = AppDriver.shownDialogWith(R.id.field_mendeley_email);
        ((EditText) login.findViewById(R.id.field_mendeley_email)).setText("me");
        login.findViewById(R.id.button_mendeley_option_ok).performClick();
        // "(2)" in the title means the two-paper library is open.
        AppDriver.waitFor("the library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(2)"));
        // A cloud start must leave IntroSkipped as "false".
        assertEquals("false", activity.getSharedPreferences().getString("IntroSkipped", ""));
        return (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the PDF icon of a paper on ARTICLES; the viewer must get the bytes of the cloud file. */
    protected void openPdf(PapersFragment articles, String title, File cloudFile) {
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        int row = 0;
        // Walks the rows until the title matches, with no bound on the row index.
        while (!((PaperData) grid.getAdapter().getItem(row)).title.equals(title))
            row++;
        grid.getAdapter().getView(row, null, grid).findViewById(R.id.pdfOn).performClick();
        app.grantStorage();
        assertViewed(cloudFile);
    }

    protected void openDarwinPdf(PapersFragment articles) {
        openPdf(articles, "Origin of species", cloud("Mendeley Desktop/Downloaded/darwin1859.pdf"));
    }

    /** Waits for the viewer and the download task's end; the viewer must get, through a content address, the download of the cloud file's bytes. */
    protected void assertViewed(File cloudFile) {
        Intent view = AppDriver.waitForStarted(activity, Intent.ACTION_VIEW);
        // Waits for the viewer intent and for the download count to drop to zero, so the local
        // file is complete before its bytes are compared.
        AppDriver.waitFor("the download's end", () -> activity.getDownloadingCount() == 0);
        assertEquals("application/pdf", view.getType());
        assertEquals(0, view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The local name is the cloud name passed through Uri.encode, so each space becomes %20.
        // The viewer must get the content URI for that file.
        File download = new File(activity.getAppFilesDir() + "/mendez/Downloaded/" + Uri.encode(cloudFile.getName()));
        assertEquals(Util.UriForFile(activity, download), view.getData());
        try {
            Assert.assertArrayEquals(Files.readAllBytes(cloudFile.toPath()), Files.readAllBytes(download.toPath()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in to Dropbox after choosing the manager on the (hidden) first-start controls, then "Auto". */
    protected void autoWithManager(int radio, int version, int papers) {
        // The manager radio buttons are clicked directly, without being shown first. A nonzero
        // version id answers the follow-up dialog that picks a version.
        activity.findViewById(radio).performClick();
        if (version != 0)
            ShadowDialog.getLatestDialog().findViewById(version).performClick();
        AppDriver.tap(activity, R.id.button_dropbox_connect);
        // Only this manager's choice shows a confirmation before sign-in.
        if (radio == R.id.radioButton_zotero)
            ShadowDialog.getLatestDialog().findViewById(R.id.button_mendeley_option_ok).performClick();
        app.controller.pause().resume();
        answerTheDatabaseQuestion(AlertDialog.BUTTON_NEGATIVE);
        AppDriver.waitFor("the library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(" + papers + ")"));
    }

    protected View openSync() {
        // The driver's activity must match the current one before a tab is opened, because a sync
        // can replace it.
        app.activity = activity;
        Fragment sync = app.openTab(4);
        assertTrue(sync instanceof SyncFragment);
        return sync.getView();
    }

    /** Taps "check" and returns what the tab then says. */
    protected static String check(View sync) {
        TextView outdate = (TextView) sync.findViewById(R.id.outdate_msg);
        // The message is cleared first, so the wait can only end on the text this check writes.
        outdate.setText("");
        sync.findViewById(R.id.check_Version).performClick();
        AppDriver.waitFor("the check", () -> outdate.getText().length() > 0);
        return outdate.getText().toString();
    }

    /** Changes a library file in place, a minute after the app last fetched it: runs the SQL and dates the app's copy back. */
    protected File change(File db, String sql) {
        SQLiteDatabase library = SQLiteDatabase.openDatabase(db.getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        library.execSQL(sql);
        library.close();
        // Backdates the app's local library copy by 60000 ms (one minute), so the changed cloud
        // file counts as newer.
        new File(activity.getDatabasePath("x").getParent(), "mendez_library.sqlite").setLastModified(System.currentTimeMillis() - 60000);
        return db;
    }

    /** A paper the Mendeley library gains in the tests that change it. */
    protected static final String NEW_MENDELEY_PAPER =
            "INSERT INTO Documents VALUES (4, '{d-4}', 'Opticks', 'Smith', 1704, NULL, NULL, 'false', 400, 0, 'false')";

    /** Taps "sync now" and waits for the library to reopen with the given number of papers. */
    protected void syncAndExpect(View sync, int papers) {
        Button now = (Button) sync.findViewById(R.id.start_sync);
        assertEquals(View.VISIBLE, now.getVisibility());
        now.performClick();
        AppDriver.waitFor("the reopened library", () -> {
            // The sync reopens the library in a new activity, so each poll re-reads it from the
            // controller.
            activity = app.controller.get();
            return activity.findViewById(R.id.drawer_layout) != null
                    && activity.getActionBar().getTitle().toString().contains("(" + papers + ")");
        });
    }

    /** Checks, changes the library file, checks again, syncs, and checks once more. */
    protected void checkChangeSync(File library, String sql, int papers) {
        View sync = openSync();
        // The first check must report no patch, the one after the change a new patch, and the one
        // after the sync no patch again.
        assertEquals(activity.getString(R.string.sync_nonewpatch), check(sync));
        change(library, sql);
        assertEquals(activity.getString(R.string.sync_newpatches), check(sync));
        syncAndExpect(sync, papers);
        assertEquals(activity.getString(R.string.sync_nonewpatch), check(openSync()));
    }

    /**
     * Creates parent folders, then writes a zip with one entry named after the content file,
     * holding its bytes.
     */
    static File zip(File content, File zip) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(content.getName()));
            Files.copy(content.toPath(), out);
            out.closeEntry();
        }
        return zip;
    }

}
