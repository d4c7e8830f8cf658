/*
 * Turns a list of PaperData into search-result rows showing title, authors, journal, year and a
 * PDF icon. The icon's image and tint show whether the PDF is downloaded, available or neither. A
 * row whose title equals the search_result_completed string is drawn as a taller, bold closing row
 * with a closing image. The adapter is the click listener for every row's icon, so a click on any
 * row calls the parent fragment's onSearchClosed.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;

public class SearchList extends ArrayAdapter<PaperData> implements View.OnClickListener {

    public CloudManager cloudManager;
    public ArrayList<PaperData> papers;
    private final Activity context;
    public ExtendedFragment parent;

    public SearchList(Activity context, ArrayList<PaperData> papers, ExtendedFragment parent) {
        super(context, R.layout.fragment_papers_list_items, papers);
        this.context = context;
        this.papers = papers;
        this.parent = parent;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, with no parent root and no reuse of the given view.
        View rowView = inflater.inflate(R.layout.fragment_papers_list_items, null, true);

        final TextView txtTitle = (TextView) rowView.findViewById(R.id.paperTitle);
        TextView txtAuthor = (TextView) rowView.findViewById(R.id.paperAuthors);
        TextView txtJournal = (TextView) rowView.findViewById(R.id.paperJournal);
        TextView txtYear = (TextView) rowView.findViewById(R.id.paperYear);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.pdfOn);
        imageView.setOnClickListener(this);

        RelativeLayout frame = ((RelativeLayout) rowView.findViewById(R.id.frame));

        txtTitle.setText(papers.get(position).title);
        txtAuthor.setText(papers.get(position).author);
        txtJournal.setText(papers.get(position).journal);
        txtYear.setText(papers.get(position).year);
        // The primary tint is set first and replaced with dark grey only when the PDF is neither
        // downloaded nor available.
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        if (papers.get(position).pdfDownloaded) {
            imageView.setImageResource(R.drawable.pdf_white);
        } else if (papers.get(position).pdfAvailable) {
            imageView.setImageResource(R.drawable.download_white);
        } else {
            imageView.setImageResource(R.drawable.download_white);
            imageView.setColorFilter(ContextCompat.getColor(context, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);
        }

        // The back layer of the shared row layout is hidden in every search row.
        rowView.findViewById(R.id.backItems).setVisibility(View.INVISIBLE);

        // The null check comes first because equals is called on the title.
        if (papers.get(position).title != null && papers.get(position).title.equals(context.getString(R.string.search_result_completed))) {
            frame.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.gridheight_search);
            imageView.setImageResource(R.drawable.img_closing);
            txtTitle.setTypeface(null, Typeface.BOLD);

        }
        return rowView;
    }


    /**
     * Only the field is replaced; getCount below reads it, while ArrayAdapter's own getItem still
     * reads the list given to the constructor.
     */
    public void update(ArrayList<PaperData> papers) {
        this.papers = papers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return papers.size();
    }

    /**
     * Accepts only a PapersFragment, though the field is typed as ExtendedFragment.
     */
    public void setParent(PapersFragment parent) {
        this.parent = parent;
    }

    @Override
    public void onClick(View v) {
        parent.onSearchClosed();
    }


}
