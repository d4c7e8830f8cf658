/*
 * Orders papers by numeric label, lowest first, and breaks equal labels by case-insensitive title.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperLabelComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return (pda.label> pdb.label)?1:(pda.label< pdb.label)?-1:new PaperTitleComparator().compare(pda,pdb);
    }
}
