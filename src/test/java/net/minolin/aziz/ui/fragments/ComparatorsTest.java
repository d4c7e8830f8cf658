/*
 * Plain unit tests of the comparators behind the sort popup, run on small PaperData lists built
 * from titles. Each case sets one field on three papers, sorts a copy of the list, and compares
 * the resulting titles. Together they show that text keys ignore case, numbers and dates compare
 * by value in ascending order, rank ties fall back to title, and flagged, downloaded and untagged
 * papers come after the rest.
 */
package net.minolin.aziz.ui.fragments;

import net.minolin.aziz.ui.fragments.data.PaperData;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The orders that the sort popup's options rest on. */
public class ComparatorsTest {

    /**
     * Only the title is set; each test then fills the single field its comparator reads.
     */
    private static PaperData paper(String title) {
        PaperData p = new PaperData();
        p.title = title;
        return p;
    }

    /**
     * Returns the titles in sorted order so that each assertion compares plain strings.
     */
    private static List<String> sorted(Comparator<PaperData> comparator, PaperData... papers) {
        List<PaperData> list = new ArrayList<>(Arrays.asList(papers));
        Collections.sort(list, comparator);
        List<String> titles = new ArrayList<>();
        for (PaperData p : list)
            titles.add(p.title);
        return titles;
    }

    @Test
    public void textKeysIgnoreCaseAndNumbersCompareByValue() {
        PaperData a = paper("b"), b = paper("A"), c = paper("c");
        assertEquals(Arrays.asList("A", "b", "c"), sorted(new PaperTitleComparator(), a, b, c));
        a.author = "smith"; b.author = "Turing"; c.author = "Adams";
        // Adams, smith, Turing: the lowercase smith sorts between them, so the case of the first
        // letter is ignored.
        assertEquals(Arrays.asList("c", "b", "A"), sorted(new PaperAuthorComparator(), a, b, c));
        a.journal = "nature"; b.journal = "Mind"; c.journal = "Cell";
        assertEquals(Arrays.asList("c", "A", "b"), sorted(new PaperJournalComparator(), a, b, c));
        a.year = "2001"; b.year = "1999"; c.year = "2010";
        assertEquals(Arrays.asList("A", "b", "c"), sorted(new PaperYearComparator(), a, b, c));
        a.imported_date = 3.0; b.imported_date = 1.0; c.imported_date = 2.0;
        // Imported dates 1.0, 2.0, 3.0 come out in ascending order: titles A, c, b.
        assertEquals(Arrays.asList("A", "c", "b"), sorted(new PaperImportedComparator(), a, b, c));
        a.lastread_date = 0.0; b.lastread_date = 5.0; c.lastread_date = 1.0;
        assertEquals(Arrays.asList("b", "c", "A"), sorted(new PaperLastReadComparator(), a, b, c));
        a.type = "journalArticle"; b.type = "book"; c.type = "note";
        // Types sort alphabetically: book, journalArticle, note.
        assertEquals(Arrays.asList("A", "b", "c"), sorted(new PaperTypeComparator(), a, b, c));
    }

    @Test
    public void ranksBreakTiesByTitle() {
        PaperData a = paper("b"), b = paper("a"), c = paper("c");
        a.label = 2; b.label = 2; c.label = 1;
        // Label 1 comes first; the two papers tied at 2 are ordered by title, a before b.
        assertEquals(Arrays.asList("c", "a", "b"), sorted(new PaperLabelComparator(), a, b, c));
        a.rating = 5; b.rating = 5; c.rating = 1;
        assertEquals(Arrays.asList("c", "a", "b"), sorted(new PaperRatingComparator(), a, b, c));
        a.altmetric_score = 10; b.altmetric_score = 10; c.altmetric_score = 2;
        assertEquals(Arrays.asList("c", "a", "b"), sorted(new PaperAltmetricComparator(), a, b, c));
    }

    @Test
    public void flagsDownloadsAndAttachmentsComeLastAndUntaggedPapersLast() {
        PaperData a = paper("b"), b = paper("a"), c = paper("c");
        a.flag = true; c.flag = true;
        // The unflagged paper, titled "a", comes first; the two flagged ones follow in title
        // order.
        assertEquals(Arrays.asList("a", "b", "c"), sorted(new PaperFlagComparator(), a, b, c));
        b.pdfDownloaded = true;
        // Only the paper titled "a" is downloaded, and it moves to the end.
        assertEquals(Arrays.asList("b", "c", "a"), sorted(new PaperDownloadedComparator(), a, b, c));
        c.attachments = new ArrayList<>();
        assertEquals(Arrays.asList("a", "b", "c"), sorted(new PaperAttachmentComparator(), a, b, c));
        a.tags = new ArrayList<>(Arrays.asList("zoology", "biology"));
        c.tags = new ArrayList<>(Arrays.asList("chemistry"));
        // The paper tagged zoology and biology comes before the one tagged chemistry, though
        // zoology is its first listed tag; the untagged paper comes last.
        assertEquals(Arrays.asList("b", "c", "a"), sorted(new PaperTagComparator(), a, b, c));
    }
}
