package net.minolin.aziz.refmanagers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static net.minolin.aziz.refmanagers.RefManager.Type.MENDELEY;
import static net.minolin.aziz.refmanagers.RefManager.Type.PAPERS;
import static net.minolin.aziz.refmanagers.RefManager.Type.ZOTERO;
import static net.minolin.aziz.refmanagers.RefManager.Version.PAPERS2;
import static net.minolin.aziz.refmanagers.RefManager.Version.PAPERS3;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RefManagerTest {

    @Test
    public void theCloudBrowserAcceptsEachManagersOwnLibraryName() {
        assertTrue(RefManager.isFileValid(PAPERS, PAPERS2, "Database.papersdb"));
        // The Papers2 database name is rejected when the version is Papers3.
        assertFalse(RefManager.isFileValid(PAPERS, PAPERS3, "Database.papersdb"));
        assertTrue(RefManager.isFileValid(PAPERS, PAPERS3, "Library.papers3"));
        assertTrue(RefManager.isFileValid(ZOTERO, PAPERS3, "zotero.sqlite"));
        // A prefix before zotero.sqlite is rejected, so ending with that name is not enough.
        assertFalse(RefManager.isFileValid(ZOTERO, PAPERS3, "my-zotero.sqlite"));
        assertTrue(RefManager.isFileValid(MENDELEY, PAPERS2, "me@example.org@www.mendeley.com.sqlite"));
        assertFalse(RefManager.isFileValid(MENDELEY, PAPERS2, "zotero.sqlite"));
    }
}
