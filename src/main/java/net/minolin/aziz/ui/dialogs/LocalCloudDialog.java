/*
 * Shows the reference-manager popup with only the file-browser, Cancel and tutorial buttons
 * visible. Each manager choice sets the activity's manager type, runs localPopupFinalAction and
 * closes the dialog. localPopupFinalAction hands a one-count latch to the activity's permission
 * check, waits for that latch on a background thread, and then starts FileChooserActivity for a
 * result. The dialog closes at once, while the wait continues without it.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.util.Util;
import net.minolin.util.net.filetransfer.FileChooserActivity;

/**
 * Mini-menu for local references handlers
 *
 */
public class LocalCloudDialog extends ExtendedDialog {

    /**
     * Listeners are attached to the hidden manager buttons too, so their onClick cases run only if
     * those buttons are made visible again.
     */
    public LocalCloudDialog(Context context) {
        super(context);
        setContentView(R.layout.popup_ref_manager);

        Button button_local_papers2 = (Button) findViewById(R.id.button_papers3);
        button_local_papers2.setOnClickListener(this);

        Button button_local_mendeley = (Button) findViewById(R.id.button_mendeley);
        button_local_mendeley.setOnClickListener(this);

        Button button_local_zotero = (Button) findViewById(R.id.button_zotero);
        button_local_zotero.setOnClickListener(this);

        TextView label_choose_ref = (TextView) findViewById(R.id.label_choose_refmanager);

        Button button_local_browser = (Button) findViewById(R.id.button_start_chooser);
        button_local_browser.setOnClickListener(this);

        // Only the file browser is offered
        button_local_mendeley.setVisibility(View.GONE);
        button_local_papers2.setVisibility(View.GONE);
        button_local_zotero.setVisibility(View.GONE);
        label_choose_ref.setVisibility(View.GONE);
        button_local_browser.setVisibility(View.VISIBLE);


        Button button_local_cancel = (Button) findViewById(R.id.button_cancel_local);
        button_local_cancel.setOnClickListener(this);

        Button button_local_see_tuto = (Button) findViewById(R.id.button_go_online);
        button_local_see_tuto.setOnClickListener(this);

    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {

            case R.id.button_cancel_local: {
                dismiss();
                break;
            }
            case R.id.button_go_online: {
                sendAnalytics("LabFragment", "Local", "Tutorial");
                // Without a connection nothing opens and the dialog stays on screen.
                if (Util.isConnectedToInternet(activity)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(activity.getString(R.string.local_tuto_link)));
                    activity.startActivity(intent);
                }

                break;
            }
            case R.id.button_papers3: {
                activity.setRefManager(RefManager.Type.PAPERS);
                localPopupFinalAction();
                dismiss();
                break;
            }
            case R.id.button_mendeley: {
                activity.setRefManager(RefManager.Type.MENDELEY);
                localPopupFinalAction();
                dismiss();
                break;
            }
            case R.id.button_zotero: {
                activity.setRefManager(RefManager.Type.ZOTERO);
                localPopupFinalAction();
                dismiss();
                break;
            }
            case R.id.button_start_chooser: {

                RefManager.Type refManager;
                // With the switch value fixed at 2, the file browser sets MENDELEY as the manager
                // type before the chooser is launched.
                switch (2) {
                    case 1: {
                        refManager = RefManager.Type.PAPERS;
                        break;
                    }
                    case 2: {
                        refManager = RefManager.Type.MENDELEY;
                        break;
                    }
                    case 3: {
                        refManager = RefManager.Type.ZOTERO;
                        break;
                    }
                    default: {
                        refManager = RefManager.Type.PAPERS;
                        break;
                    }
                }
                activity.setRefManager(refManager);

                localPopupFinalAction();
                // The task started above keeps waiting after this; its later launch goes through
                // the activity, not this dialog.
                dismiss();
            }
        }
    }

    public void localPopupFinalAction() {
        /*
        Start file chooser with our own implementation
         */
        final CountDownLatch fileChooserCdl = new CountDownLatch(1);
        new AsyncTask<CountDownLatch, Void, Void>() {
            // Runs on the UI thread before the background wait, so the permission check is started
            // before anything blocks on the latch.
            protected void onPreExecute() {
                activity.checkPermission(fileChooserCdl);
            }

            protected Void doInBackground(final CountDownLatch... params) {
                try {
                    // Blocks this worker thread, not the UI thread; the chooser is started only
                    // once the latch is counted down.
                    params[0].await();
                } catch (final InterruptedException e) {
                    // An interrupt only prints the trace and falls through, so onPostExecute still
                    // opens the chooser.
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(final Void unused) {
                Intent fileChooserIntent = new Intent(activity.getApplicationContext(), FileChooserActivity.class);
                Bundle b = new Bundle();
                // Root directory for the chooser is the external storage path with "/emulated/0"
                // removed, e.g. /storage/emulated/0 becomes /storage; a path without that segment
                // is passed unchanged.
                b.putString("ROOT_DIRECTORY",
                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                .replace("/emulated/0", ""));
                // The same request code goes in as an extra and to startActivityForResult, so the
                // chooser and the activity's result handling see one value.
                b.putInt("requestCode", FileChooserActivity.FILE_CHOOSER);
                fileChooserIntent.putExtras(b);
                activity.startActivityForResult(fileChooserIntent,
                        FileChooserActivity.FILE_CHOOSER);
            }
        }.execute(fileChooserCdl);
    }
}
