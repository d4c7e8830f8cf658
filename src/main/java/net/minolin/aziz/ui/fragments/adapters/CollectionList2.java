/*
 * Reuses AuthorList2's child rows and download handling, but draws group headers as an indented
 * collection tree. The depth of each slash-separated header sets the row's left padding and the
 * child indicator bounds of the hosting CollectionFragment, and only the last segment is shown as
 * the label. Drawing a header also switches child rows to the collection item layout.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.CollectionFragment;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.data.SuperPaperData;

public class CollectionList2 extends AuthorList2 {

    /**
     * A separate copy of the activity, because the superclass field is private; used here for
     * display metrics.
     */
    Context context;
    public CollectionList2(Activity context, List<String> listDataHeader,
                           HashMap<String, ArrayList<SuperPaperData>> listChildData, CloudManager cloudManager, ExtendedFragment parent) {
        super(context, listDataHeader, listChildData, cloudManager, parent);
        this.context = context;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = "";
        // If the lookup throws, the error is logged and headerTitle stays empty, so no formatting
        // or label is applied.
        try {
            headerTitle = (String) getGroup(groupPosition);
        }catch(Exception e){
            Log.v("po",e.toString());
        }

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.fragment_collection_list_group, null);
        }
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.lblListHeader);
        //retrieving the scale of the screen
        final float scale = this.context.getResources().getDisplayMetrics().density;

        /*Formatting the text for collection name*/
        int dpAsPixels = (int) (18*scale+0.5f);
        // The last character is dropped, then every segment before a "/" is removed while counting
        // depth. Example: "A/B/C/" becomes "A/B/C", then "B/C" with i=1, then "C" with i=2.
        if(!headerTitle.equals("")) {
            String title = headerTitle.substring(0, headerTitle.length() - 1);
            String plusTitle = "";
            int i = 0;
            while (title.indexOf("/") > 0) {
                title = title.substring(title.indexOf("/") + 1, title.length());
                i++;
            }

            // Left padding is 40dp plus 18dp per level; depth 2 gives 76dp. The indicator bounds
            // grow by the same step, which needs this.parent to be a CollectionFragment.
            convertView.setPadding((int) (40 * scale + 0.5f) + i * dpAsPixels
                    , (int)(5 * scale + 0.5f)
                    , (int)(5 * scale + 0.5f)
                    , (int)(5 * scale + 0.5f));

            ((CollectionFragment) this.parent).mListView.setChildIndicatorBounds(
                    (int) (35 * scale + 0.5f) + i * dpAsPixels
                    , (int) (35 * scale + 0.5f) + (i + 1) * dpAsPixels);

            plusTitle += title;
            lblListHeader.setText(plusTitle);

        }

        // Set on each header draw, so that child rows built afterwards use the collection item
        // layout.
        setItemLayout(R.layout.fragment_collection_list_items);
        return convertView;
    }
}
