/*
 * Orders papers by numeric rating, lowest first, and papers with equal ratings fall back to
 * case-insensitive title order.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperRatingComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        return (pda.rating> pdb.rating)?1:(pda.rating== pdb.rating)?new PaperTitleComparator().compare(pda,pdb):(pda.rating< pdb.rating)?-1:new PaperTitleComparator().compare(pda,pdb);
    }
}
