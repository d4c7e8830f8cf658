/*
 * Covers libraries opened from a file on the device. It tests the full path through the file
 * chooser into a library whose PDFs open through the app's content provider, and the
 * local-database buttons on tabs 5 and 7, which both start FileChooserActivity. It also tests a
 * chosen file with an unaccepted name, and the per-manager name check in localFileSetup. Each test
 * stops its own AppDriver afterwards.
 */
package net.minolin.aziz;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.util.net.filetransfer.FileChooserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A Mendeley library picked on the device with the file chooser. */
@RunWith(RobolectricTestRunner.class)
public class LocalLibraryTest {
    private final AppDriver app = new AppDriver();

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aMendeleyFileAndAPdfFolderOpenTheLibraryAndItsPdfs() throws Exception {
        MainActivity library = app.openLocalLibrary();
        // A library opened from the device is stored with the cloud type "Local".
        assertEquals("Local", library.getSharedPreferences().getString("CLOUD_TYPE", ""));

        PapersFragment articles =
                (PapersFragment) library.getFragmentManager().findFragmentById(R.id.container);
        GridView grid = (GridView) articles.getView().findViewById(R.id.list);
        // Finds the paper by title; get throws if no paper has it. The same index is used on the
        // grid, so the grid must show allPapers in that order.
        int darwin = articles.allPapers.indexOf(articles.allPapers.stream().filter(p -> p.title.equals("Origin of species")).findFirst().get());
        grid.getAdapter().getView(darwin, null, grid).findViewById(R.id.pdfOn).performClick();
        Intent view = AppDriver.waitForStarted(library, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        // The PDF is handed over as a content URI under the app's provider authority, not as a
        // file path.
        assertTrue(view.getData().toString().startsWith("content://net.minolin.mendez.provider/"));

        // Without a PDF folder setting, the file is found beside the library.
        library.getSharedPreferences().edit().remove("CLOUD_PDF_FOLDER_PATH").apply();
        grid.getAdapter().getView(darwin, null, grid).findViewById(R.id.pdfOn).performClick();
        // The same URI must come back without the PDF folder setting.
        assertEquals(view.getData(), AppDriver.waitForStarted(library, Intent.ACTION_VIEW).getData());
    }

    @Test
    public void theSettingsAndLabsLocalDatabaseButtonsStartTheSameJob() throws Exception {
        MainActivity activity = app.openDemoLibrary();
        // The same steps run on both tabs, since both buttons must lead to the same chooser.
        for (int tab : new int[]{5, 7}) {
            app.openTab(tab);
            AppDriver.tap(activity, R.id.button_local_db_settings);
            ShadowDialog.getLatestDialog().findViewById(R.id.button_start_chooser).performClick();
            app.grantStorage();
            Intent chooser = AppDriver.waitForStarted(activity, FileChooserActivity.class);
            // The chooser must carry FILE_CHOOSER as its requestCode extra; 0 is the default when
            // the extra is missing.
            assertEquals(FileChooserActivity.FILE_CHOOSER, chooser.getIntExtra("requestCode", 0));
        }
    }

    @Test
    public void aFileOfAnotherNameIsRefused() throws Exception {
        // A plain text file whose name the chooser must refuse.
        File other = Fixtures.file(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "text");
        MainActivity activity = app.launch();
        // Runs the chooser from openChooser's intent, picks the text file and confirms, then
        // returns the result to activity.
        AppDriver.runForResult(activity, app.openChooser(), FileChooserActivity.class, chooser -> {
            AppDriver.tapRow(chooser, other.getName());
            chooser.findViewById(R.id.button_choose_folder).performClick();
        });
        assertEquals(activity.getString(R.string.alert_wrong_file_type), ShadowToast.getTextOfLatestToast());
        // A refused file leaves the app still on its first start, with no library set up.
        assertTrue(activity.isFirstTimer());
    }

    @Test
    public void eachReferenceManagerAcceptsOnlyItsOwnFileNames() throws Exception {
        MainActivity activity = app.launch();
        // Each row holds a manager, a name it accepts and a name it refuses. For ZOTERO,
        // "/s/zotero.sqlite.bak" must bring the wrong-type toast and "/s/zotero.sqlite" the setup
        // message.
        Object[][] cases = {
                {RefManager.Type.PAPERS, "/s/Library.papers2/Database.papersdb", "/s/library.sqlite"},
                {RefManager.Type.ZOTERO, "/s/zotero.sqlite", "/s/zotero.sqlite.bak"},
                {RefManager.Type.MENDELEY, "/s/me@www.mendeley.com.sqlite", "/s/Database.papersdb"}};
        for (Object[] c : cases) {
            activity.setRefManager((RefManager.Type) c[0]);
            // Calls localFileSetup directly with RESULT_OK and the "Chosen File" extra, as a
            // chooser result would deliver it, so no chooser screen is needed.
            activity.localFileSetup(Activity.RESULT_OK, new Intent().putExtra("Chosen File", (String) c[2]));
            assertEquals(activity.getString(R.string.alert_wrong_file_type), ShadowToast.getTextOfLatestToast());
            activity.localFileSetup(Activity.RESULT_OK, new Intent().putExtra("Chosen File", (String) c[1]));
            assertEquals(activity.getString(R.string.alert_localsetup_message), ShadowToast.getTextOfLatestToast());
        }
    }
}
