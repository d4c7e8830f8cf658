/*
 * Orders papers by their alphabetically smallest tag, placing papers whose tags list is null or
 * empty after all tagged papers.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Collections;
import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperTagComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        int val =0;
        // A paper with no tags loses to a tagged one (returns 1), so untagged papers collect at
        // the end; two untagged papers fall back to title.
        if(pda.tags == null || pda.tags.size()==0 ){
            if(pdb.tags == null || pdb.tags.size()==0 ){
                val =  new PaperTitleComparator().compare(pda,pdb);
            }else {
                val =  1;
            }
        }else if((pdb.tags == null || pdb.tags.size()==0 )){
            val =  -1;
        }else{
            // Sorting both lists in place reorders each paper's own tags as a side effect, so
            // get(0) is the smallest tag.
            Collections.sort(pda.tags);
            Collections.sort(pdb.tags);
            val =  pda.tags.get(0).compareTo(pdb.tags.get(0));

        }
        return val;
    }
}
