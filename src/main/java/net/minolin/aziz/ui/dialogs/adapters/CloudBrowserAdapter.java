/*
 * Turns a list of CloudFile entries into rows for a file browser list, with a name and a folder or
 * file icon on each row. Position 0 is always drawn as ".." with a folder icon, whatever entry
 * sits there. Every other row shows text from CloudManager.transformForBrowser. One selected
 * position is highlighted. setSelectedPosition and update both redraw the list, and getCount reads
 * this class's own list field, so update can swap in a new list.
 */
package net.minolin.aziz.ui.dialogs.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudManager;

public class CloudBrowserAdapter extends ArrayAdapter<CloudFile> {
    /**
     * -1 means no row is highlighted, because no list position can equal it.
     */
    int selectedPosition = -1;
    CloudManager cloudManager;
    ArrayList<CloudFile> fileList;

    public CloudBrowserAdapter(Context context, CloudManager cloudManager, int resource, ArrayList<CloudFile> objects) {
        super(context, resource, objects);
        this.cloudManager = cloudManager;
        // getView and getCount read only this reference, and update replaces it without touching
        // the list held by the base ArrayAdapter.
        this.fileList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();

        // convertView is ignored, so every call inflates a fresh row.
        View rowView = inflater.inflate(R.layout.activity_file_chooser_list_items, null,
                true);

        TextView tv = (TextView) rowView.findViewById(R.id.textview_file_name);
        ImageView iv = (ImageView) rowView.findViewById(R.id.imageview_file_browser);
        if(position==0){
            tv.setText("..");
            iv.setImageResource(R.drawable.open_folder_color);
        }else{
            tv.setText(cloudManager.transformForBrowser(fileList.get(position)));
            iv.setImageResource(fileList.get(position).isDirectory?R.drawable.open_folder_color:R.drawable.file_color);
        }
        // Only the selected row gets these colours; every other row keeps the layout defaults,
        // because rows are never reused.
        if(position == selectedPosition){
            rowView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        return rowView;
    }

    public void setSelectedPosition(int position){
        this.selectedPosition = position;
        this.notifyDataSetChanged();
    }
    public int getSelectedPosition(){
        return this.selectedPosition;
    }
    public void update(ArrayList<CloudFile> fileList){
        this.fileList = fileList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }
}
