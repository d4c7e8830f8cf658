/*
 * Sorts papers by altmetric_score from lowest to highest and breaks equal scores with
 * PaperTitleComparator, creating a new title comparator for each tie.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

// Comparateur chargé de comparer les données des différentes entrées par altmetric
class PaperAltmetricComparator implements Comparator<PaperData> {

    @Override
    public int compare(PaperData pda, PaperData pdb) {

        if (pda.altmetric_score > pdb.altmetric_score)
            return 1;
        else if (pda.altmetric_score == pdb.altmetric_score)
            return new PaperTitleComparator().compare(pda,pdb);
        else if (pda.altmetric_score < pdb.altmetric_score)
            return -1;
        else return new PaperTitleComparator().compare(pda,pdb);
    }

}
