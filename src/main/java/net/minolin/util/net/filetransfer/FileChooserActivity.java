/*
 * Lets the user browse folders from a starting folder given in the launching intent and returns a
 * chosen file or folder path as the activity result under the "Chosen File" key. fileList holds
 * the listed folder's entries with that folder's parent first, and the adapter draws that first
 * row as "..". Tapping a folder refills fileList from it and moves root there; tapping a file only
 * marks its row as selected in the adapter. The choose button then returns either the selected
 * file or the current root, depending on the requestCode extra.
 */
package net.minolin.util.net.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.minolin.aziz.R;

public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {
    String root_folder;
    String current_folder;
    /**
     * root is the folder currently listed; initial_root stays the starting folder and is used when
     * the emulated folder is reached through the parent row.
     */
    File root, initial_root;
    ArrayList<File> fileList;
    ListView listView;
    FileChooserAdapter adapter;
    TextView textview_folder_name;
    int requestCode;
    /**
     * Compared with the requestCode extra to decide whether a selected file or the current folder
     * is returned.
     */
    public static final int FOLDER_CHOOSER = 210_185, FILE_CHOOSER = 300_787;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        Bundle extras = getIntent().getExtras();
        root_folder = extras.getString("ROOT_DIRECTORY");
        // Bundle.getInt gives 0 when the extra is absent, which matches neither chooser constant,
        // so choosing then only shows the alert.
        requestCode = extras.getInt("requestCode");
        current_folder = root_folder;
        root=new File(root_folder);
        initial_root = root;
        fileList = new ArrayList<>();
        Log.v("FileChooser", root.getAbsolutePath().toString());
        // Parent goes first so position 0 is always the up entry; getParentFile gives null at the
        // file-system root.
        fileList.add(root.getParentFile());
        // listFiles returns null for a path that can't be listed, leaving only the parent row.
        if (root.listFiles() != null) for (File f : root.listFiles()) {
            fileList.add(f);
        }
        adapter = new FileChooserAdapter(this, R.layout.activity_file_chooser_list_items, fileList);
        listView = findViewById(R.id.listview_filebrowser);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        textview_folder_name = findViewById(R.id.textview_current_folder_value);
        textview_folder_name.setText(root_folder);
        Button button_cancel = findViewById(R.id.button_cancel_file_browser);
        button_cancel.setOnClickListener(this);
        Button button_choose=findViewById(R.id.button_choose_folder);
        
        button_choose.setOnClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File new_root = fileList.get(position);
        if (new_root!=null && new_root.isDirectory()) {

            // A folder named emulated is skipped over: entered from a child row (position above 0)
            // it goes straight into its 0 subfolder, while reaching it through the parent row at
            // position 0 returns to the starting folder.
            if (new_root.getName().equals("emulated")) {
                if (position > 0) {
                    new_root = new File(new_root, "0");
                }
                else {
                    new_root = initial_root;
                }
            }
            // Clears any file selection, since the rows are about to show a different folder.
            adapter.setSelectedPosition(-1);
            textview_folder_name.setText(new_root.getName());
            // Only when the new folder can be listed are fileList and root replaced; otherwise the
            // header shows the new name while the old listing and root remain.
            if (new_root.list() != null) {

                fileList.clear();
                fileList.add(new_root.getParentFile());
                for (File f : new_root.listFiles()) {
                    fileList.add(f);
                }
                root = new_root;
                // fileList is the same list object the adapter was built with, so refilling it
                // changes the adapter's data in place.
                adapter.update(fileList);
            }
        }
        else if(new_root!=null && !new_root.isDirectory()) {

            view.setSelected(true);
            adapter.setSelectedPosition(position);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


            case R.id.button_cancel_file_browser:
                Intent resultCancel = new Intent();
                this.setResult(RESULT_CANCELED, resultCancel);
                finish();
                break;

            case R.id.button_choose_folder:
                // The selection must be above 0, so the parent row is never returned as a file. In
                // file mode with nothing selected (position -1) both branches fail and the alert
                // is shown.
                if(adapter.getSelectedPosition()>0 && requestCode == FILE_CHOOSER)
                {
                    Intent result = new Intent();
                    result.putExtra("Chosen File", fileList.get(adapter.getSelectedPosition()).getAbsolutePath());
                    this.setResult(RESULT_OK, result);
                    finish();
                }

                else if(requestCode == FOLDER_CHOOSER){
                    Intent result = new Intent();
                    result.putExtra("Chosen File", root.getAbsolutePath());
                    this.setResult(RESULT_OK, result);
                    finish();

                }
                else {
                    alert(getString(R.string.alert_no_folder_selected));
                }
                break;

            // Any other clicked view cancels the same way as the cancel button.
            default:
                Intent resultDefault = new Intent();
                this.setResult(RESULT_CANCELED, resultDefault);

                finish();
        }

    }

    /**
     * If showing the toast throws NullPointerException, the trace is printed and a fixed message
     * is shown instead.
     */
    public void alert(String alertMsg) {
        try {
            Toast.makeText(getApplication(), alertMsg, Toast.LENGTH_SHORT).show();
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
            alert("Toast message was NULL");
        }
    }

    /**
     * Row adapter over fileList that also keeps the selected row index, -1 meaning none.
     */
    class FileChooserAdapter extends ArrayAdapter<File> {
        ArrayList<File> fileList;
        int selectedPosition=-1;

        public FileChooserAdapter(Context context, int resource, ArrayList<File> objects) {
            super(context, resource, objects);
            fileList = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.activity_file_chooser_list_items, null, true);
            TextView tv = (TextView)rowView.findViewById(R.id.textview_file_name);
            ImageView iv = (ImageView)rowView.findViewById(R.id.imageview_file_browser);
            // Row 0 is the parent entry, shown as ".." with a folder icon without reading its
            // File, which may be null.
            if (position==0){
                tv.setText("..");
                iv.setImageResource(R.drawable.open_folder_color);
            }
            else {
                tv.setText(fileList.get(position).getName());
                iv.setImageResource(fileList.get(position).isDirectory() ? R.drawable.open_folder_color: R.drawable.file_color);
            }

            // The selected row gets the primary color background and white text.
            if (position==selectedPosition)
            {
                rowView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            }
            return rowView;
        }

        public void setSelectedPosition(int position) {
            selectedPosition=position;
            // notifyDataSetChanged redraws the rows so the highlight follows the new position.
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Only replaces the list getView reads from; callers pass the same list object the adapter
         * was built with.
         */
        public void update(ArrayList<File> fileList) {
            this.fileList=fileList;
            this.notifyDataSetChanged();
        }
    }
}
