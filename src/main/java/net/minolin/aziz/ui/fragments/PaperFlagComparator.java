/*
 * Orders unflagged papers before flagged ones, and uses case-insensitive title order when both
 * share the same flag state.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperFlagComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        if(pda.flag&&!pdb.flag){
            return 1;
         }
        else if(pdb.flag&!pda.flag)return -1;
        else return new PaperTitleComparator().compare(pda,pdb);
    }
}
