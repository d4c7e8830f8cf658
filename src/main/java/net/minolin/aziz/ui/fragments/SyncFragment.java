/*
 * Runs the sync screen in two steps: the check button disables itself and asks
 * refManager.checkChanges, passing this fragment and the clicked view, and the start button calls
 * refManager.startSync. setDate and resetCheck take such a view and update its buttons: setDate
 * compares the local database file's modification time with a given date and shows the sync button
 * when the file is older. onCreateView must run before any click, because it creates refManager
 * when it is absent and restores its saved change cursor from shared preferences. The host
 * supplies the wait popup, the cloud type and the reference manager.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.util.Util;

/**
 * Displays all functions associated with performing a sync.
 */
public class SyncFragment extends ExtendedFragment implements
        View.OnClickListener{
    /**
     * Preference file read in onCreateView; opening it with mode 0 makes it private to the app.
     */
    public static final String PREFS_NAME = "PFAPrefs";
    public String patchID;
    public Long largestChangeId = 0l;
    SharedPreferences.Editor editor;
    SharedPreferences settings;
    private SyncFragment.OnSyncFragmentInteractionListener mListener;


    public static SyncFragment newInstance() {
        SyncFragment fragment = new SyncFragment();
        return fragment;
    }


    @Override
    public void onClick(View v) {
        // The connectivity check applies only to cloud types other than LOCAL, so a local source
        // can sync offline.
        if (!Util.isConnectedToInternet(getActivity()) && mListener.getCloudType() != CloudManager.Type.LOCAL) {
            alert(getActivity().getString(R.string.alert_verifyconnection));
        } else {
            mListener.showWaitPopup(v,80);
            mListener.getCloudType();
            switch (v.getId()) {
                case R.id.check_Version:
                    //checks changes!
                    refManager.checkChanges(this, v);
                    // The check button stays disabled, showing its "looking" text, until
                    // resetCheck or setDate enables it again.
                    Button b = (Button) v;
                    b.setText(getActivity().getString(R.string.sync_lookingforpatches));
                    b.setEnabled(false);
                    b.setClickable(false);

                    break;

                case R.id.start_sync:
                    //Initialize sync
                    refManager.startSync(this, v);
                    break;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (SyncFragment.OnSyncFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "Yoyo:Sync";
        print("onCreate() called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
        editor = settings.edit();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_sync, container, false);

        //Set Up Buttons

        Button check = (Button) v.findViewById(R.id.check_Version);
        check.setOnClickListener(this);

        Button sync = (Button) v.findViewById(R.id.start_sync);
        sync.setOnClickListener(this);
        // Hidden at first; only setDate makes it visible, and only when newer data exists.
        sync.setVisibility(View.INVISIBLE);//won't show until enabled

        //creates the reference manager if needed
        if (refManager==null) {
            refManager = mListener.newRefManager(false);//hasToBeClean=false
        }

        //sets up cursor used for syncing
        refManager.refSync.cursor =  settings.getString("CLOUD_LASTCHANGED_CURSOR", null);
        Log.v("yoyo:sync:create", refManager.refSync.cursor==null? "null":refManager.refSync.cursor);



        mListener.setUpWait(R.layout.popup_waitgif_white);
        mListener.sendAnalytics("SyncFragment","Show",null);
        mListener.removeActionBarElevation();

        return v;
    }

    public void resetCheck(View v) {
        // If v is the clicked check button, findViewById returns that button itself, because a
        // view matches its own id.
        Button check = (Button) v.findViewById(R.id.check_Version);
        check.setText(getActivity().getString(R.string.sync_checkforupdates));
        check.setEnabled(true);
        check.setClickable(true);

        mListener.dismissWaitPopup();
    }

    public void setDate(Date d, View v) {

        // File.lastModified returns 0 when the file does not exist, so a missing database counts
        // as dated at the epoch and is older than any later d, which enables sync.
        File f = new File(Util.getDatabasePath(this) + "/" + Util.getString(getActivity(), R.string.database_localname, R.string.folder_name));
        Long lastMod = f.lastModified();
        Date d2 = new Date(lastMod);
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
        String dateModified = sdf.format(d2);
        Button b = (Button) v.findViewById(R.id.start_sync);
        Button check = (Button) v.findViewById(R.id.check_Version);
        TextView outdate = (TextView) v.findViewById(R.id.outdate_msg);

        // If the local file is older than d, sync is offered and the check button is hidden;
        // otherwise a "no new patch" message is shown and the check button is enabled again.
        if (d2.before(d)) {
            //update available! enable sync
            b.setEnabled(true);
            b.setText(getActivity().getString(R.string.sync_syncnow));
            b.setVisibility(View.VISIBLE);
            outdate.setText(getActivity().getString(R.string.sync_newpatches));
            outdate.setVisibility(View.VISIBLE);
            check.setText(getActivity().getString(R.string.sync_checkforupdates));
            check.setEnabled(false);
            check.setClickable(false);
            check.setVisibility(View.INVISIBLE);
        } else {
            outdate.setText(getActivity().getString(R.string.sync_nonewpatch));
            outdate.setVisibility(View.VISIBLE);
            check.setText(getActivity().getString(R.string.sync_checkforupdates));
            check.setEnabled(true);
            check.setClickable(true);
        }

        // A NullPointerException while dismissing the wait popup is turned into the generic error
        // alert.
        try{
        mListener.dismissWaitPopup();
        } catch (NullPointerException e){
            alert(getActivity().getString(R.string.alert_error));
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the removeActionBarElevation from onCreateView; it must come before the listener
        // is cleared.
        mListener.resetActionBarElevation();
        mListener = null;
    }

    public static interface OnSyncFragmentInteractionListener
            extends OnExtendedFragmentInteractionListener {
        //methods to get data from the hosting activity

        void onSyncFinished();
        /**
         * hasToBeClean is passed as false from onCreateView.
         */
        RefManager newRefManager(boolean hasToBeClean);
        CloudManager.Type getCloudType();
    }

}
