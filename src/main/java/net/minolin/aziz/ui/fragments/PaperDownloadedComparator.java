/*
 * Orders papers without a downloaded PDF before those with one, and falls back to case-insensitive
 * title order when both or neither have the PDF.
 */
package net.minolin.aziz.ui.fragments;

import java.util.Comparator;

import net.minolin.aziz.ui.fragments.data.PaperData;

class PaperDownloadedComparator implements Comparator<PaperData> {
    public int compare(PaperData pda, PaperData pdb ){
        if(pda.pdfDownloaded & pdb.pdfDownloaded){
            return new PaperTitleComparator().compare(pda,pdb);
        }
        else if(pda.pdfDownloaded)return 1;
        else if(pdb.pdfDownloaded)return -1;
        else return new PaperTitleComparator().compare(pda,pdb);

    }
}
