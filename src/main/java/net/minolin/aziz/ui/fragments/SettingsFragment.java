/*
 * Builds a settings screen whose switches and buttons read and write their state through the
 * hosting activity, which must implement onSettingsFragmentInteractionListener. onCreateView binds
 * both switches and all six buttons to this fragment, fills two labels from shared preferences and
 * hides rows that do not apply to the current reference manager type. The show-label switch takes
 * its state in a fixed order: it is read from the host in onCreateView, applied in onResume and
 * kept current by onCheckedChanged. onClick acts on each button by id, and the two destructive
 * actions run only after a confirmation dialog and then recreate the activity.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.dialogs.LocalCloudDialog;
import net.minolin.util.Util;

/**
 * Allows preference-based options for the program.
 *
 */
public class SettingsFragment extends ExtendedFragment
    implements  AdapterView.OnItemClickListener,
                View.OnClickListener,
                CompoundButton.OnCheckedChangeListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private onSettingsFragmentInteractionListener mListener;

    Switch switch_show_label;
    /**
     * Set from the host in onCreateView and overwritten in onCheckedChanged, so when the fragment
     * resumes the switch shows the user's latest choice rather than the state from when the view
     * was built.
     */
    boolean realState = true;//applied to the switch in onResume()

    /**
     * Settings fragment obtains most data from the shared preferences (SP).
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        // Stores both strings in the argument bundle under ARG_PARAM1 and ARG_PARAM2, which
        // Android keeps when it recreates the fragment.
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here at attach time, with a message
        // that names the activity, instead of failing later at the first callback.
        try {
            mListener = (onSettingsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSettingsFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns the inherited TAG before the first print call in this fragment.
        TAG="Yoyo:SettingsFragment";
        print("onCreate() called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        print("onCreateView() called.");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        //feedback
        Button b = (Button) view.findViewById(R.id.button_feedback);
        b.setOnClickListener(this);

        switch_show_label = (Switch) view.findViewById(R.id.switch_showlabel);
        // The switch itself is not set here; because its listener is attached on the next line,
        // the setChecked in onResume fires onCheckedChanged whenever the stored value differs from
        // the switch's current state, and that passes the value back through setShowLabel.
        realState = mListener.isShowLabelChecked();
        switch_show_label.setOnCheckedChangeListener(this);

        //show citation
        Switch showCitation = (Switch) view.findViewById(R.id.switch_citation);
        // The citation switch is set before its listener is attached, so this initial value does
        // not trigger onCheckedChanged.
        showCitation.setChecked(mListener.isCitationChecked());

        showCitation.setOnCheckedChangeListener(this);


        Button button_reset = (Button) view.findViewById(R.id.button_resetall);
        button_reset.setOnClickListener(this);

        Button button_delete = (Button) view.findViewById(R.id.button_delete_all_files);
        button_delete.setOnClickListener(this);


        Button button_donate = (Button) view.findViewById(R.id.button_donate);
        button_donate.setOnClickListener(this);

        Button button_subscribe = (Button) view.findViewById(R.id.button_mailing_list);
        button_subscribe.setOnClickListener(this);

        Button button_local_db = (Button) view.findViewById(R.id.button_local_db_settings);
        button_local_db.setOnClickListener(this);

        //update labels
        TextView labelRefType = (TextView) view.findViewById(R.id.label_refType_value);
        TextView labelCloudType = (TextView) view.findViewById(R.id.label_cloudType_value);

        SharedPreferences sp = mListener.getSharedPreferences();
        // A missing key shows the "not set" text; both the stored value and the default are
        // upper-cased, so a stored "abc" shows as "ABC".
        labelRefType.setText(sp.getString("REF_MANAGER_TYPE", getString(R.string.settings_notset)).toUpperCase());
        labelCloudType.setText(sp.getString("CLOUD_TYPE", getString(R.string.settings_notset)).toUpperCase());



        mListener.sendAnalytics("SettingsFragment","Show",null);




        //Checks the type of Reference Manager being used
        RelativeLayout rl_showCitation = (RelativeLayout) view.findViewById(R.id.showCitation);
        RelativeLayout rl_showLabel = (RelativeLayout) view.findViewById(R.id.ShowMarks);
        // Mendeley hides the citation row, Zotero hides both the label row and the citation row,
        // and Papers or any other type shows the citation row; only Zotero changes the label row
        // from its layout visibility.
        switch(mListener.getRefManagerType()) {
            case MENDELEY:rl_showCitation.setVisibility(View.GONE);break;
            case ZOTERO:rl_showLabel.setVisibility(View.GONE);rl_showCitation.setVisibility(View.GONE);break;
            case PAPERS:rl_showCitation.setVisibility(View.VISIBLE);break;
            default:rl_showCitation.setVisibility(View.VISIBLE);break;
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // setChecked fires onCheckedChanged only when the value actually changes the switch.
        switch_show_label.setChecked(realState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference taken in onAttach.
        mListener = null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Processes various buttons that may be pressed during user of the 
     * settings fragment.
     * @param v A button.
     */
    @Override
    public void onClick(final View v) {
        // Every case except the local database button logs an analytics event before it acts.
        switch(v.getId()) {
            case R.id.button_feedback:
                mListener.sendAnalytics("SettingsFragment","Send Feedback", "clicked");
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the address,
                // subject and chooser title all come from string resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("mailto",getResources().getString(R.string.email_address), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.email_subject));
                startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.email_intent)));
                break;
            case R.id.button_resetall:
                mListener.sendAnalytics("SettingsFragment","Reset All","clicked");
                // On confirmation it deletes the database folder, clears every shared preference,
                // signs out of the cloud manager when there is one and recreates the activity;
                // declining only logs the choice.
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm_delete_title)
                        .setMessage(R.string.confirm_disconnect_message)
                        .setPositiveButton(R.string.confirm_dialog_yes,
                                (dialog,which)-> {
                                mListener.sendAnalytics("SettingsFragment","Reset All","Positive Button");
                                Util.deleteFolder(Util.getDatabasePath(getActivity()));

                                //Deletes preferences.
                                SharedPreferences sp = mListener.getSharedPreferences();
                                SharedPreferences.Editor e = sp.edit();
                                e.clear();
                                // commit writes synchronously, so the cleared preferences are on
                                // disk before recreate makes the activity read them again.
                                e.commit();

                                //Signs out. The demo library has no cloud manager.
                                if (mListener.getCloudManager() != null)
                                    mListener.getCloudManager().signOut();
                                // Recreating restarts the activity with no database and empty
                                // preferences.
                                getActivity().recreate();
                            }
                        )
                        .setNegativeButton(R.string.no,
                                (dialog,which) -> mListener.sendAnalytics("SettingsFragment","Reset All","Negative Button")
                        )
                        .show();
                break;

            case R.id.button_delete_all_files:
                mListener.sendAnalytics("SettingsFragment","Delete Files","clicked");
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm_delete_title)
                        .setMessage(getActivity().getString(R.string.confirm_delete_message))
                        .setPositiveButton(R.string.confirm_dialog_yes,
                                (dialog,which)-> {
                                    mListener.sendAnalytics("SettingsFragment","Delete Files","Positive Button");
                                    // Only the folder named by folder_name under the app files
                                    // directory is removed; the database folder and the
                                    // preferences stay.
                                    Util.deleteFolder(getAppFilesDir() + "/" + getActivity().getString(R.string.folder_name));
                                    getActivity().recreate();
                                }
                        )
                        .setNegativeButton(R.string.no,
                                (dialog,which) -> mListener.sendAnalytics("SettingsFragment","Delete Files","Negative Button")
                        )
                        .show();

                break;


            case R.id.button_donate:
                mListener.sendAnalytics("SettingsFragment","Donate","clicked");
                mListener.showDonatePane();
                break;

            case R.id.button_mailing_list:
                mListener.sendAnalytics("SettingsFragment","Mailing List","clicked");
                // When there is no connection the click does nothing beyond the analytics event,
                // and no message is shown.
                if (Util.isConnectedToInternet(getActivity())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getActivity().getString(R.string.mailing_list_subscribe_online)));
                    startActivity(intent);
                }
                break;

            case R.id.button_local_db_settings:
                // Opens the local database dialog with no confirmation and no analytics event.
                LocalCloudDialog lcd = new LocalCloudDialog(getActivity());
                lcd.show();
                break;

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both switches send their changes here, and each one is told apart by its view id.
        switch (buttonView.getId()) {
            case R.id.switch_showlabel :
                realState = isChecked;
                mListener.setShowLabel(isChecked);
                mListener.sendAnalytics("SettingsFragment","Show Label",Boolean.toString(isChecked));


                //Check sort type against showing label
                if(!isChecked &&
                    (mListener.getSortType() == R.id.sortbutton_rating
                    || mListener.getSortType() == R.id.sortbutton_label
                    || mListener.getSortType() == R.id.sortbutton_flagged)){
                    mListener.setSortType(R.id.sortbutton_lastimported);
                }

                break;
            case R.id.switch_citation:
                mListener.sendAnalytics("SettingsFragment","Show Citations",Boolean.toString(isChecked));
                mListener.setShowCitation(isChecked);
                break;

        }
    }

    //callbacks for the hosting activity.
    public static interface onSettingsFragmentInteractionListener
            extends OnExtendedFragmentInteractionListener {
        /**
         * Adds to the extended listener the sort type and the label and citation setters;
         * getRefManagerType redeclares the base method so the switch in onCreateView can use it.
         */
        int getSortType();
        @Override
        RefManager.Type getRefManagerType();
        void setShowLabel(boolean show);
        void setShowCitation(boolean checked);

    }

}
