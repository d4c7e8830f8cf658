/*
 * Orders papers by the natural ordering of their year field.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperYearComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return pda.year.compareTo(pdb.year);
    }
}
