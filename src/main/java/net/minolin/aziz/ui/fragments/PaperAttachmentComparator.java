/*
 * Orders papers with a null attachments field before papers with a non-null one, so an empty
 * attachments value still counts as present. When both are null or both are non-null,
 * PaperTitleComparator decides.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

// Comparateur chargé de comparer les données des différentes entrées par attachment
class PaperAttachmentComparator implements Comparator<PaperData> {

    @Override
    public int compare(PaperData pda, PaperData pdb) {
        if (pda.attachments == null){
            if (pdb.attachments == null) {
                return new PaperTitleComparator().compare(pda, pdb);
            }
            else {
                return -1;
            }
        }
        else {
            if (pdb.attachments == null) {
                return 1;
            }
            else {
                return new PaperTitleComparator().compare(pda, pdb);
            }
        }
    }
}
