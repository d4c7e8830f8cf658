package net.minolin.aziz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A cloud account filled with libraries, the app launched, and the flows that sign in and open a library. */
@Config(shadows = CloudTestBase.DeviceDownloads.class)
public abstract class CloudTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected final AppDriver app = new AppDriver();
    protected MainActivity activity;

    @Before
    public void fillTheCloud() throws Exception {
        File cloud = folder.newFolder("cloud");
        System.setProperty("cloud.folder", cloud.getPath());
        Fixtures.library("mendeley.sql", new File(cloud, "Mendeley Desktop/me@www.mendeley.com.sqlite"));
        Fixtures.file(new File(cloud, "Mendeley Desktop/Downloaded/darwin1859.pdf"), "%PDF-1.4 darwin\n%%EOF\n");
        Fixtures.file(new File(cloud, "Downloaded/darwin1859.pdf"), "%PDF-1.4 darwin\n%%EOF\n");
        activity = app.launch();
        shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    @After
    public void tearDown() {
        System.clearProperty("cloud.folder");
        app.stop();
    }

    /** Android's download service, which the OneDrive manager hands its downloads to: it fetches at once. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloads extends ShadowDownloadManager {
        protected long size;

        @Implementation
        @Override
        protected android.database.Cursor query(DownloadManager.Query query) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES});
            cursor.addRow(new Object[]{DownloadManager.STATUS_SUCCESSFUL, size, size});
            return cursor;
        }

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(request);
            try {
                File target = new File(shadow.getDestination().getPath());
                target.getParentFile().mkdirs();
                Files.copy(standin.LocalCloud.file(shadow.getUri().getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                size = target.length();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return id;
        }
    }

    protected void tapCloud(int button) {
        AppDriver.tap(activity, button);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_mendeley_option_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a sign-in: "Auto", the Mendeley e-mail, then the library's ARTICLES. */
    protected PapersFragment autoWithEmail() {
        AppDriver.waitFor("the database question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = AppDriver.shownDialogWith(R.id.field_mendeley_email);
        ((EditText) login.findViewById(R.id.field_mendeley_email)).setText("me");
        login.findViewById(R.id.button_mendeley_option_ok).performClick();
        AppDriver.waitFor("the library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(2)"));
        assertEquals("false", activity.getSharedPreferences().getString("IntroSkipped", ""));
        return (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the PDF icon of Darwin's paper and waits for the viewer. */
    protected void openDarwinPdf(PapersFragment articles) {
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        int row = 0;
        while (!((PaperData) grid.getAdapter().getItem(row)).title.equals("Origin of species"))
            row++;
        grid.getAdapter().getView(row, null, grid).findViewById(R.id.pdfOn).performClick();
        app.grantStorage();
        Intent view = AppDriver.waitForStarted(activity, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertTrue(new File(activity.getAppFilesDir() + "/mendez/Downloaded/darwin1859.pdf").isFile());
    }

    /** Signs in to Dropbox after choosing the manager on the (hidden) first-start controls, then "Auto". */
    protected void autoWithManager(int radio, int version, int papers) {
        activity.findViewById(radio).performClick();
        if (version != 0)
            ShadowDialog.getLatestDialog().findViewById(version).performClick();
        AppDriver.tap(activity, R.id.button_dropbox_connect);
        if (radio == R.id.radioButton_zotero)
            ShadowDialog.getLatestDialog().findViewById(R.id.button_mendeley_option_ok).performClick();
        app.controller.pause().resume();
        AppDriver.waitFor("the database question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor("the library", () -> activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(" + papers + ")"));
    }

    static File zip(File content, File zip) throws java.io.IOException {
        zip.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry(content.getName()));
            Files.copy(content.toPath(), out);
            out.closeEntry();
        }
        return zip;
    }

}
