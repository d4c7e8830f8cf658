/*
 * Orders papers by journal name, lowercasing both so that "Nature" and "nature" compare equal.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperJournalComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return pda.journal.toLowerCase().compareTo(pdb.journal.toLowerCase());
    }
}
