/*
 * Orders papers by the natural ordering of their lastread_date values, earliest first.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperLastReadComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return pda.lastread_date.compareTo(pdb.lastread_date);
    }
}
