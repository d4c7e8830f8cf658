package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

// Comparateur chargé de comparer les données des différentes entrées par auteur
class PaperAuthorComparator implements Comparator<PaperData> {

    /**
     * Ascending author order that ignores case, so "smith" and "Smith" compare equal.
     */
    @Override
    public int compare(PaperData pda, PaperData pdb) {
        return pda.author.toLowerCase().compareTo(pdb.author.toLowerCase());
    }

}
