package net.minolin.aziz;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Mendeley library in the cloud: sign in, "Auto", the e-mail, the library, then a PDF from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final AppDriver app = new AppDriver();
    private MainActivity activity;

    @Before
    public void fillTheCloud() throws Exception {
        File cloud = folder.newFolder("cloud");
        System.setProperty("cloud.folder", cloud.getPath());
        Fixtures.library("mendeley.sql", new File(cloud, "Mendeley Desktop/me@www.mendeley.com.sqlite"));
        Fixtures.file(new File(cloud, "Mendeley Desktop/Downloaded/darwin1859.pdf"), "%PDF-1.4 darwin\n%%EOF\n");
        Fixtures.file(new File(cloud, "Downloaded/darwin1859.pdf"), "%PDF-1.4 darwin\n%%EOF\n");
        activity = app.launch();
    }

    @After
    public void tearDown() {
        System.clearProperty("cloud.folder");
        app.stop();
    }

    /** Android's download service, which the OneDrive manager hands its downloads to. */
    static boolean completeDownloads(Context context) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 1; id <= downloads.getRequestCount(); id++) {
            DownloadManager.Request request = downloads.getRequest(id);
            ShadowDownloadManager.ShadowRequest shadow = org.robolectric.shadow.api.Shadow.extract(request);
            if (shadow.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                try {
                    File target = new File(shadow.getDestination().getPath());
                    target.getParentFile().mkdirs();
                    Files.copy(new File(shadow.getUri().getPath()).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    shadow.setTotalSize(target.length());
                    shadow.setBytesSoFar(target.length());
                    shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return true;
    }

    private void tapCloud(int button) {
        AppDriver.tap(activity, button);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_mendeley_option_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a sign-in: "Auto", the Mendeley e-mail, then the library's ARTICLES. */
    private PapersFragment autoWithEmail() {
        AppDriver.waitFor("the database question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.field_mendeley_email)).setText("me");
        login.findViewById(R.id.button_mendeley_option_ok).performClick();
        AppDriver.waitFor("the library", () -> completeDownloads(activity) && activity.findViewById(R.id.drawer_layout) != null
                && activity.getActionBar().getTitle().toString().contains("(2)"));
        assertEquals("false", activity.getSharedPreferences().getString("IntroSkipped", ""));
        return (PapersFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the PDF icon of Darwin's paper and waits for the viewer. */
    private void openDarwinPdf(PapersFragment articles) {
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

    @Test
    public void dropbox() {
        tapCloud(R.id.button_dropbox_connect);
        app.controller.pause().resume();   // back from the sign-in screen
        openDarwinPdf(autoWithEmail());
    }
}
