/*
 * Orders papers by the natural ordering of their type field.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperTypeComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return pda.type.compareTo(pdb.type);
    }
}
