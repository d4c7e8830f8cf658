/*
 * Array adapter for navigation drawer rows, where each DrawerData supplies an icon, a label and an
 * enabled flag. One enabled position, checkedPosition, has its label drawn in the primary color;
 * setChecked moves that highlight and update swaps the whole list.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.data.DrawerData;

public class DrawerList extends ArrayAdapter<DrawerData> {

    private final Activity context;
    /**
     * getView and getCount read this list, so a list passed to update replaces what both use.
     */
    private ArrayList<DrawerData> data;
    /**
     * The first row starts as the highlighted one.
     */
    int checkedPosition = 0;

    public DrawerList(Activity context, ArrayList<DrawerData> data) {
        super(context, R.layout.fragment_navigation_drawer_list, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // A new row is inflated on every call; the recycled view is ignored.
        View rowView = context.getLayoutInflater().inflate(R.layout.fragment_navigation_drawer_list, null, true);
        TextView txtMenu = (TextView)rowView.findViewById(R.id.textMenu);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.drawerIcon);
        imageView.setImageResource(data.get(position).img_res);
        txtMenu.setText(data.get(position).label);

        // Disabled rows are greyed through their enabled state and are never highlighted, even at
        // checkedPosition.
        if(!data.get(position).enabled){
            rowView.setEnabled(false);
            txtMenu.setEnabled(false);
            imageView.setEnabled(false);
        }else {
            if(position == checkedPosition){
                txtMenu.setTextColor(ContextCompat.getColor(rowView.getContext(), R.color.colorPrimary));
            }
        }
        return rowView;
    }

    public void setChecked(int pos){
        // A disabled position leaves the previous check in place, but the list still redraws.
        if(data.get(pos).enabled){
            checkedPosition = pos;
        }
        notifyDataSetChanged();
    }

    public void update(ArrayList<DrawerData> data){
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }
}
