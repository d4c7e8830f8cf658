/*
 * Robolectric tests of the SYNC tab built on CloudTestBase, which supplies sign-in, library setup,
 * cloud paths, database edits and the check and sync steps. Most tests follow one pattern: place a
 * library where a cloud or local manager expects it, configure the app, confirm the check reports
 * no new patch, edit the source database, confirm the check now reports new patches, then sync and
 * expect a larger count. The failure tests delete the source before syncing and check that the
 * local library is kept.
 */
package net.minolin.aziz;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SYNC tab: check for a newer cloud or local copy, then sync it into the library. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest extends CloudTestBase {

    /**
     * Signs in with the given cloud's button, sets up by email, then runs the check, change and
     * sync cycle on the Mendeley Desktop database, expecting 3 after the sync.
     */
    private void mendeleyOn(int cloudButton) {
        signIn(cloudButton);
        autoWithEmail();
        checkChangeSync(cloud("Mendeley Desktop/me@www.mendeley.com.sqlite"), NEW_MENDELEY_PAPER, 3);
    }

    @Test
    public void mendeleyOnDropbox() {
        mendeleyOn(R.id.button_dropbox_connect);
    }

    @Test
    public void mendeleyOnGoogleDrive() {
        mendeleyOn(R.id.button_gdrive_connect);
    }

    @Test
    public void mendeleyOnOneDrive() {
        mendeleyOn(R.id.button_onedrive_connect);
    }

    @Test
    public void zotero() throws Exception {
        Fixtures.library("zotero.sql", cloud("Zotero/zotero.sqlite"));
        autoWithManager(R.id.radioButton_zotero, 0, 3);
        View sync = openSync();
        assertEquals(activity.getString(R.string.sync_nonewpatch), check(sync));
        // Emptying deletedItems is the change that makes the cloud copy newer; the expected count
        // goes from 3 to 4.
        change(cloud("Zotero/zotero.sqlite"), "DELETE FROM deletedItems");
        assertEquals(activity.getString(R.string.sync_newpatches), check(sync));
        syncAndExpect(sync, 4);
    }

    @Test
    public void papers2() throws Exception {
        File library = cloud("Papers2/Library.papers2/Database.papersdb");
        // Files.copy does not create folders, so the Papers2 bundle folder is made first.
        library.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/demo_library.sqlite").toPath(), library.toPath());
        autoWithManager(R.id.radioButton_papers, R.id.button_option_ok, 6);
        View sync = openSync();
        assertEquals(activity.getString(R.string.sync_nonewpatch), check(sync));
        // Clearing the deleted mark on row 8 adds one publication, so 6 becomes 7 after the sync.
        change(library, "UPDATE Publication SET marked_deleted=0 WHERE ROWID=8");
        assertEquals(activity.getString(R.string.sync_newpatches), check(sync));
        syncAndExpect(sync, 7);
    }

    @Test
    public void papers3MergesTheNewPatches() throws Exception {
        File checkpoints = cloud("Papers/Library.papers3/CompressedCheckpoints");
        // A Papers3 library is a zipped database placed as a checkpoint under
        // CompressedCheckpoints, with an empty Patches folder next to it.
        zip(Fixtures.library("papers3.sql", new File(folder.getRoot(), "Database.papersdb")), new File(checkpoints, "Checkpoint-1400000000"));
        new File(checkpoints.getParentFile(), "Patches").mkdirs();
        autoWithManager(R.id.radioButton_papers, R.id.button_option_cancel, 2);
        View sync = openSync();
        assertEquals(activity.getString(R.string.sync_nonewpatch), check(sync));

        // A patch older than the last checkpoint is already in the library.
        zip(new File("src/main/assets/demo_library.sqlite"), cloud("Papers/Library.papers3/Patches/Patch-1300000000")).setLastModified(1000);
        // A patch whose modified time predates the checkpoint leaves the check at no new patch.
        assertEquals(activity.getString(R.string.sync_nonewpatch), check(sync));

        File patch = Fixtures.library("papers3.sql", new File(folder.getRoot(), "patch.sqlite"));
        // The patch database is the fixture plus a changeLog table, a new publication in row 4,
        // and one log row naming publication 'P-2'.
        change(patch, "CREATE TABLE changeLog(modType INTEGER, modTable TEXT, modUUID TEXT)");
        change(patch, "INSERT INTO Publication VALUES (4, 'P-3', 'On the constitution of atoms and molecules', NULL, NULL, NULL, 0, 0, 0, NULL, NULL, 'Bohr', NULL, NULL, 'Bohr (1913)', 'Niels Bohr', 300, 0, 0, 0, 0, 0)");
        change(patch, "INSERT INTO changeLog VALUES (1, 'Publication', 'P-2')");
        // A modified time a minute ahead makes this patch newer than the checkpoint; merging it
        // takes the count from 2 to 3.
        zip(patch, cloud("Papers/Library.papers3/Patches/Patch-1500000000")).setLastModified(System.currentTimeMillis() + 60000);
        assertEquals(activity.getString(R.string.sync_newpatches), check(sync));
        syncAndExpect(sync, 3);
    }

    @Test
    public void offlineTheTabOnlyAsksToCheckTheConnection() {
        signIn(R.id.button_dropbox_connect);
        autoWithEmail();
        View sync = openSync();
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app treat the device as offline: the check shows only
        // the verify-connection toast and the button keeps its check-for-updates label.
        shadowOf(network).setActiveNetworkInfo(null);
        sync.findViewById(R.id.check_Version).performClick();
        assertEquals(activity.getString(R.string.alert_verifyconnection), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.sync_checkforupdates), ((Button) sync.findViewById(R.id.check_Version)).getText().toString());
    }

    @Test
    public void aLocalZoteroLibrary() throws Exception {
        // The local Zotero library sits under external storage, where opening it finds 3 entries;
        // emptying deletedItems raises that to 4.
        File db = Fixtures.library("zotero.sql", new File(Environment.getExternalStorageDirectory(), "Zotero/zotero.sqlite"));
        activity = app.openLocalLibrary(R.id.button_zotero, db, 3);
        checkChangeSync(db, "DELETE FROM deletedItems", 4);
    }

    @Test
    public void aLocalMendeleyLibraryFoundByItsEmail() throws Exception {
        File db = Fixtures.library("mendeley.sql", new File(Environment.getExternalStorageDirectory(), "Mendeley/me@example.org@www.mendeley.com.sqlite"));
        activity = app.openLocalLibrary(R.id.button_start_chooser, db, 2);
        checkChangeSync(db, NEW_MENDELEY_PAPER, 3);
    }

    @Test
    public void zoteroRestoresItsBackupWhenTheDownloadFails() throws Exception {
        File library = Fixtures.library("zotero.sql", cloud("Zotero/zotero.sqlite"));
        autoWithManager(R.id.radioButton_zotero, 0, 3);
        View sync = openSync();
        change(library, "DELETE FROM deletedItems");
        assertEquals(activity.getString(R.string.sync_newpatches), check(sync));
        File local = failTheSync(sync, library);
        SQLiteDatabase restored = SQLiteDatabase.openDatabase(local.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The restored local library still has 5 rows in items after the failed download.
        assertEquals(5, DatabaseUtils.queryNumEntries(restored, "items"));
        restored.close();
    }

    @Test
    public void mendeleyRestoresItsCopyWhenTheDownloadFails() throws Exception {
        signIn(R.id.button_dropbox_connect);
        autoWithEmail();
        View sync = openSync();
        File library = cloud("Mendeley Desktop/me@www.mendeley.com.sqlite");
        change(library, NEW_MENDELEY_PAPER);
        assertEquals(activity.getString(R.string.sync_newpatches), check(sync));
        failTheSync(sync, library);
        // The failed Mendeley sync ends with a toast that starts with the on-cancel message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.alert_oncancel)));
    }

    /** Deletes the cloud copy and syncs; once the sync has failed, the local library keeps its size. */
    private File failTheSync(View sync, File library) {
        // getDatabasePath("x").getParent() yields the app's databases folder without any database
        // named x existing.
        File local = new File(activity.getDatabasePath("x").getParent(), "mendez_library.sqlite");
        long size = local.length();
        // Deleting the source copy is what makes the download fail.
        library.delete();
        sync.findViewById(R.id.start_sync).performClick();
        // The sync button's label turning to sync_failed is the signal that the sync has ended in
        // failure.
        AppDriver.waitFor("the failed sync", () -> activity.getString(R.string.sync_failed)
                .equals(((Button) sync.findViewById(R.id.start_sync)).getText().toString()));
        assertEquals(size, local.length());
        return local;
    }
}
