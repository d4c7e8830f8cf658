/*
 * Orders papers by the natural ordering of their imported_date values, earliest first.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperImportedComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return pda.imported_date.compareTo(pdb.imported_date);
    }
}
