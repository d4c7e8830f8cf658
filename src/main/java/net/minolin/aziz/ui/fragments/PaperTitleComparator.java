/*
 * Orders papers by title case-insensitively by lowercasing both titles before comparing them.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperTitleComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb){
        return pda.title.toLowerCase().compareTo(
            pdb.title.toLowerCase());    }
}
