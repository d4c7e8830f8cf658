package net.minolin.aziz.refmanagers;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.SyncFragment;
import net.minolin.util.Util;

public class RefSync{
    public RefManager refManager;
    public String cursor;
    public ArrayList<String> tableList;
    public SyncFragment syncFragment;

    public RefSync(RefManager p){
        this.refManager = p;
    }

    public void setSyncFragment(SyncFragment f){
        this.syncFragment = f;
    }

    /**
     * Replaces the cursor unconditionally, null included, and logs every new value.
     */
    public void setCursor(String cursor){
        Log.v("yoyo:refSync", "new cursor set: " + cursor);
        this.cursor = cursor;
    }

    /**
     * Ends a sync whose download failed: the copy of the local database made before the download
     * replaces the partial file, the error is shown and the button reads "sync failed".
     */
    protected void onSyncDownloadFailed(Button b, ProgressBar pb, String errorMsg) {
        String local = Util.getDatabasePath(refManager.activity) + "/" + Util.getString(refManager.activity, R.string.database_localname, R.string.folder_name);
        Util.copy(local + ".bak", local);
        refManager.alert(refManager.getString(R.string.alert_oncancel) + " " + errorMsg);
        b.setText(refManager.getString(R.string.sync_failed));
        pb.setVisibility(View.INVISIBLE);
        pb.setProgress(0);
        refManager.activity.dismissWaitPopup();
    }
}
