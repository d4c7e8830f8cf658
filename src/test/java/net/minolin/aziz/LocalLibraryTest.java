package net.minolin.aziz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import net.minolin.util.net.filetransfer.FileChooserActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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

    /** Taps the row of the named file or folder (".." for row 0). */
    static void tapRow(FileChooserActivity chooser, String name) {
        ListView list = (ListView) chooser.findViewById(R.id.listview_filebrowser);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            File f = (File) list.getAdapter().getItem(i);
            if ((i == 0 && name.equals("..")) || (i > 0 && f.getName().equals(name))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static File library() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Mendeley");
        Fixtures.file(new File(folder, "Downloaded/darwin1859.pdf"), "%PDF-1.4\n%%EOF\n");
        return Fixtures.library("mendeley.sql", new File(folder, "me@www.mendeley.com.sqlite"));
    }

    private Intent openChooser(MainActivity activity) {
        AppDriver.tap(activity, R.id.button_local_drive);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_start_chooser).performClick();
        app.grantStorage();
        return AppDriver.waitForStarted(activity, FileChooserActivity.class);
    }

    @Test
    public void aMendeleyFileAndAPdfFolderOpenTheLibraryAndItsPdfs() throws Exception {
        File db = library();
        MainActivity activity = app.launch();
        AppDriver.runForResult(activity, openChooser(activity), FileChooserActivity.class, chooser -> {
            tapRow(chooser, "Mendeley");
            tapRow(chooser, "..");
            tapRow(chooser, "Mendeley");
            tapRow(chooser, db.getName());
            chooser.findViewById(R.id.button_choose_folder).performClick();
        });
        AppDriver.waitFor("the PDF folder question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppDriver.runForResult(activity, AppDriver.waitForStarted(activity, FileChooserActivity.class),
                FileChooserActivity.class, chooser -> {
                    tapRow(chooser, "Mendeley");
                    chooser.findViewById(R.id.button_choose_folder).performClick();
                });

        MainActivity library = app.controller.get();
        AppDriver.waitFor("the library", () -> library.findViewById(R.id.drawer_layout) != null
                && library.getActionBar().getTitle().toString().contains("(2)"));
        assertEquals("Local", library.getSharedPreferences().getString("CLOUD_TYPE", ""));

        net.minolin.aziz.ui.fragments.PapersFragment articles =
                (net.minolin.aziz.ui.fragments.PapersFragment) library.getFragmentManager().findFragmentById(R.id.container);
        android.widget.GridView grid = (android.widget.GridView) articles.getView().findViewById(R.id.list);
        int darwin = articles.allPapers.indexOf(articles.allPapers.stream().filter(p -> p.title.equals("Origin of species")).findFirst().get());
        grid.getAdapter().getView(darwin, null, grid).findViewById(R.id.pdfOn).performClick();
        Intent view = AppDriver.waitForStarted(library, Intent.ACTION_VIEW);
        assertEquals("application/pdf", view.getType());
        assertTrue(view.getData().toString().startsWith("content://net.minolin.mendez.provider/"));
    }

    @Test
    public void theSettingsAndLabsLocalDatabaseButtonsStartTheSameJob() throws Exception {
        MainActivity activity = app.openDemoLibrary();
        for (int tab : new int[]{5, 7}) {
            android.widget.ListView drawer = (android.widget.ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            drawer.performItemClick(null, tab, tab);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            AppDriver.tap(activity, R.id.button_local_db_settings);
            ShadowDialog.getLatestDialog().findViewById(R.id.button_start_chooser).performClick();
            app.grantStorage();
            Intent chooser = AppDriver.waitForStarted(activity, FileChooserActivity.class);
            assertEquals(300787, chooser.getIntExtra("requestCode", 0));
        }
    }

    @Test
    public void aFileOfAnotherNameIsRefused() throws Exception {
        File other = Fixtures.file(new File(Environment.getExternalStorageDirectory(), "notes.txt"), "text");
        MainActivity activity = app.launch();
        AppDriver.runForResult(activity, openChooser(activity), FileChooserActivity.class, chooser -> {
            tapRow(chooser, other.getName());
            chooser.findViewById(R.id.button_choose_folder).performClick();
        });
        assertEquals(activity.getString(R.string.alert_wrong_file_type), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFirstTimer());
    }
}
