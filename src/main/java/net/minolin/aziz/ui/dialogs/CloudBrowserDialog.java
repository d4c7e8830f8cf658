/*
 * Lets the user browse cloud storage and pick either a database file or a download folder. The
 * constructor binds a CloudBrowserAdapter to the shared fileList and starts
 * InitCloudRootFolderTask. That task loads the root folder, its parent and its children, and only
 * then shows the dialog. Clicking a directory runs ListCloudFolderTask, which refills fileList
 * with that folder's parent entry followed by its children; clicking any other entry just selects
 * it. Choose returns the selected file, or the current folder, through the activity's
 * onActivityResult, while Cancel signs out and restarts the first-run flow.
 */
package net.minolin.aziz.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudFile;
import net.minolin.aziz.cloud.CloudFolder;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.dialogs.adapters.CloudBrowserAdapter;

public class CloudBrowserDialog extends ExtendedDialog implements AdapterView.OnItemClickListener {
    /**
     * Request codes passed to onActivityResult, telling the activity whether a single file or a
     * whole folder was chosen.
     */
    public static final int CHOOSE_DB_FILE = 220916;
    public static final int CHOOSE_DOWNLOAD_FOLDER = 180318;
    private View currentView;
    /**
     * Folder currently on screen; a directory click replaces it before that folder's listing has
     * arrived.
     */
    private CloudFolder root;
    /**
     * Shared with the adapter; after each load, index 0 holds the parent entry, so clicking the
     * first row navigates up.
     */
    private ArrayList<CloudFile> fileList;
    private TextView textview_folder_name;
    private CloudBrowserAdapter adapter;
    private CloudManager cloudManager;

    public CloudBrowserDialog(Context context, View currentView, CloudManager cloudManager) {
        super(context);
        setContentView(R.layout.popup_filebrowser);
        this.currentView = currentView;
        this.cloudManager = cloudManager;
        fileList = new ArrayList<>();
        adapter = new CloudBrowserAdapter(activity, cloudManager, R.layout.activity_file_chooser_list_items, fileList);
        ListView listView = (ListView) findViewById(R.id.listview_filebrowser);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        textview_folder_name = (TextView) findViewById(R.id.textview_current_folder_value);
        textview_folder_name.setText(R.string.dialog_browser_loading);

        Button button_cancel = (Button) findViewById(R.id.button_cancel_file_browser);
        button_cancel.setOnClickListener(this);
        // Back or a touch outside abandons the retrieval as Cancel does.
        setOnCancelListener(dialog -> onClick(button_cancel));
        Button button_choose = (Button) findViewById(R.id.button_choose_folder);
        button_choose.setOnClickListener(this);

        new InitCloudRootFolderTask().execute();
    }

    /**
     * Handles click behaviour for all buttons in the dialog: choose and cancel.
     *
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel_file_browser: {
                // Cancel signs out of the cloud account and recreates the activity on the
                // first-start screen, since no library was retrieved.
                dismiss();
                cloudManager.signOut();
                editor.putBoolean("isFirstTime", true).apply();
                activity.recreate();
                break;
            }
            case R.id.button_choose_folder: {
                CloudFile chosenFile;
                // A selected position of -1 means nothing is selected, and the current folder is
                // returned. Example: with row 3 selected, fileList.get(3) is validated and sent
                // with CHOOSE_DB_FILE; with no selection, root.self is sent with
                // CHOOSE_DOWNLOAD_FOLDER without validation.
                if (adapter.getSelectedPosition() > -1) {
                    chosenFile = fileList.get(adapter.getSelectedPosition());
                } else {
                    chosenFile = root.self;
                }
                // An invalid file only raises an alert and leaves the dialog open, so the user can
                // pick again.
                if (adapter.getSelectedPosition() != -1 && !RefManager.isFileValid(activity.getRefManagerType(), activity.getPapersVersion(), cloudManager.transformForBrowser(chosenFile))) {
                    activity.alert(activity.getString(R.string.dialog_browser_filenotvalue_alert));
                    break;
                }
                int i;
                if (adapter.getSelectedPosition() > -1) {
                    i = CHOOSE_DB_FILE;
                } else {
                    i = CHOOSE_DOWNLOAD_FOLDER;
                }
                Intent result = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putSerializable("file", chosenFile);
                result.putExtras(resultBundle);
                // The activity's result handler is called directly with RESULT_OK, and the chosen
                // CloudFile is stored under the "file" key.
                activity.onActivityResult(i, Activity.RESULT_OK, result);
                dismiss();
                break;
            }

        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v("CloudBrowserDialog", "click detected at position: " + position);
        // if folder, list its contents
        CloudFile new_root = fileList.get(position);
        // Opening a folder clears the selection first, so a later Choose cannot return a row index
        // from the previous listing.
        if (new_root != null && new_root.isDirectory) {
            adapter.setSelectedPosition(-1);
            textview_folder_name.setText(cloudManager.transformForBrowser(new_root));
            try {
                root = new CloudFolder(new_root);
                new ListCloudFolderTask(new_root, view).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (new_root != null) {
            Log.v("CloudBrowserDialog", "item is not a folder");
            view.setSelected(true);
            adapter.setSelectedPosition(position);
        } else {
            Log.v("CloudBrowserDialog", "clicked item is null");
        }
    }

    private class ListCloudFolderTask extends AsyncTask<Void, Void, ArrayList<CloudFile>> {
        private CloudFile new_root;
        WeakReference<View> fView;

        ListCloudFolderTask(CloudFile new_root, View view) {
            this.new_root = new_root;
            this.fView = new WeakReference<>(view);
        }


        @Override
        protected void onPreExecute() {
            activity.print("ListCloudFolderTask: onPreExecute");
            activity.setUpWait(R.layout.popup_waitgif);
            activity.showWaitPopup(fView.get(), Gravity.CENTER);
        }

        @Override
        protected ArrayList<CloudFile> doInBackground(Void... params) {
            // Stays null if listing the children throws; onPostExecute then keeps the previous
            // list on screen.
            ArrayList<CloudFile> result = null;
            try {
                // we get the children of the new folder
                result = activity.getCloudManager().getChildren(new_root);
                // the parent entry is always a directory
                CloudFile resultParent = activity.getCloudManager().getParent(new_root).get(0);
                resultParent.isDirectory = true;

                // we check which entries are directories
                for (CloudFile cf : result) {
                    // if isDirectory is an attribute already defined, we don't do anything
                    if (!cf.isDirectoryBoolDefined) {
                        try {
                            cf.isDirectory = activity.getCloudManager().isDirectory(cf);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // we add the parent to the result
                result.add(0, resultParent); //Adds the replica of the (parent) folder
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<CloudFile> result) {
            // Only a non-empty result replaces the list, but the wait popup is dismissed in every
            // case.
            if (result != null && result.size() > 0) {
                fileList.clear();
                fileList.addAll(result);
                Log.v("ListCloudFolderTask", "before updating fileList. Here is \"..\" ");
                Log.v("ListCloudFolderTask", fileList.get(0).filename + "," + fileList.get(0).isDirectory + "," + fileList.get(0).parentPath);
                adapter.update(fileList);
            }
            activity.dismissWaitPopup();
        }

    }


    /**
     * Loads the starting folder before the dialog first appears. Every child's directory flag is
     * queried here, whereas ListCloudFolderTask skips entries whose flag is already defined.
     */
    private class InitCloudRootFolderTask extends AsyncTask<Void, String, CloudFolder> {
        @Override
        protected void onPreExecute() {
            activity.setUpWait(R.layout.popup_waitgif2);
            activity.showWaitPopup(currentView, Gravity.CENTER);
        }

        @Override
        protected CloudFolder doInBackground(Void... params) {
            CloudFolder f = null;
            try {
                Log.v("browserTask", "Trying to open root");
                f = cloudManager.getRootFolder();
                // The first entry returned by getParent becomes the folder's parent, which is
                // shown as the top row.
                f.parent = cloudManager.getParent(f.self).get(0);
                for (CloudFile cf : f.fileList) {
                    try {
                        cf.isDirectory = cloudManager.isDirectory(cf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return f;
        }

        @Override
        protected void onPostExecute(CloudFolder cloudFolder) {
            activity.dismissWaitPopup();
            // A root that could not be listed abandons the retrieval as Cancel does.
            if (cloudFolder == null) {
                activity.alert(activity.getString(R.string.alert_error));
                onClick(findViewById(R.id.button_cancel_file_browser));
                return;
            }

            root = cloudFolder; //this are the files in this folder    (first shown files)
            // fill the fileList - change adapters information.
            fileList.clear();
            fileList.add(root.parent);
            fileList.addAll(root.fileList);
            adapter.update(fileList);
            textview_folder_name.setText(cloudManager.transformForBrowser(root.self));
            // The dialog is shown only here, so a root that fails to load never makes it visible.
            show();
        }
    }

}
