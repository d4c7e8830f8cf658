package net.minolin.aziz.refmanagers;

import android.util.Log;

import java.util.ArrayList;

import net.minolin.aziz.ui.fragments.SyncFragment;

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
}
