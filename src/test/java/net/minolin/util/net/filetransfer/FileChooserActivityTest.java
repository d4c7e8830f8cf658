/*
 * Robolectric tests of FileChooserActivity, the screen that browses external storage and returns a
 * chosen file or folder. Each test seeds storage with Papers/Files/a.pdf, starts the chooser
 * rooted at storage in folder or file mode, and walks down the tree by simulated list taps. It
 * then presses the choose or cancel button and checks the result code, the result intent's "Chosen
 * File" extra, whether the activity is finishing, or the latest toast.
 */
package net.minolin.util.net.filetransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import net.minolin.aziz.Fixtures;
import net.minolin.aziz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /**
     * The fixture is written before the activity is built, so the first listing already contains
     * Papers; setup() runs the activity through create, start and resume, which fills the list.
     */
    private static FileChooserActivity open(int requestCode) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        Fixtures.file(new File(root, "Papers/Files/a.pdf"), "%PDF");
        Intent intent = new Intent().putExtra("ROOT_DIRECTORY", root.getAbsolutePath()).putExtra("requestCode", requestCode);
        return Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
    }

    private static void tap(FileChooserActivity chooser, String name) {
        ListView list = (ListView) chooser.findViewById(R.id.listview_filebrowser);
        // Row 0 is never matched. Each later row whose File has the given name gets a click, and
        // no row matching does nothing, so a misspelled name quietly leaves the listing where it
        // was.
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (((File) list.getAdapter().getItem(i)).getName().equals(name))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void folderModeChoosesTheFolderBrowsedTo() throws Exception {
        // Made before open so that Empty is present when the Files folder is listed.
        new File(Environment.getExternalStorageDirectory(), "Papers/Files/Empty").mkdirs();
        FileChooserActivity chooser = open(FileChooserActivity.FOLDER_CHOOSER);
        tap(chooser, "Papers");
        tap(chooser, "Files");
        tap(chooser, "Empty");
        chooser.findViewById(R.id.button_choose_folder).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Only the suffix is checked, because the absolute storage root comes from Robolectric's
        // environment.
        assertTrue(shadowOf(chooser).getResultIntent().getStringExtra("Chosen File").endsWith("/Papers/Files/Empty"));
    }

    @Test
    public void fileModeNeedsAFileAndCancelReturnsNothing() throws Exception {
        FileChooserActivity chooser = open(FileChooserActivity.FILE_CHOOSER);
        tap(chooser, "Papers");
        // In file mode, pressing choose while only a folder is open is refused: the activity stays
        // open and shows the alert_no_folder_selected toast.
        chooser.findViewById(R.id.button_choose_folder).performClick();
        assertFalse(chooser.isFinishing());
        assertEquals(chooser.getString(R.string.alert_no_folder_selected), ShadowToast.getTextOfLatestToast());

        // After a refused choice, cancel still ends the screen with RESULT_CANCELED.
        chooser.findViewById(R.id.button_cancel_file_browser).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
    }
}
