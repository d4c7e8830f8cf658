/*
 * Settings screen that reads the current switch states and storage location from the host when its
 * view is built, and writes changes back through the host. Button clicks send feedback mail, open
 * the mailing list page, show the donate pane, open the local database dialog or start moving the
 * data folder. A move runs in FileTransferActivity; its result returns through onActivityResult,
 * which saves the new folder and refreshes the storage label. Switch changes are saved and the
 * activity is recreated so the new setting takes effect.
 */
package net.minolin.aziz.ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

import net.minolin.aziz.MainActivity;
import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.dialogs.LocalCloudDialog;
import net.minolin.util.Util;
import net.minolin.util.net.filetransfer.FileTransferActivity;

public class LabFragment extends ExtendedFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Narrower view of the same host activity that shadows the base class field; super.onAttach
     * sets the base field, this class sets its own, and both are nulled on detach.
     */
    private OnLabFragmentInteractionListener mListener;

	Switch switch_fastload, switch_show_altmetric;
	TextView textview_storage_value;
	/**
	 * Request code that onActivityResult ignores.
	 */
	public static final int TEST_INTENT = 1234567;
	public static final int STORAGE_CODE = 170885;

	/**
	 * Dismissed after a successful local database setup result, when it is not null.
	 */
	private PopupWindow localPopup;
	private RelativeLayout localPopupLayout;
	public LabFragment() {
		// Required empty public constructor
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnLabFragmentInteractionListener; the base class cast has
			// already required the wider interface.
			mListener = (OnLabFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onSettingsFragmentInteractionListener");
		}
	}

	/**
	 * Last altmetric setting read from the host; onResume compares the switch with it.
	 */
	boolean realState_altmetric = true;

	boolean perform_fastload = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_labs, container, false);

		Button b = (Button) view.findViewById(R.id.button_send_feedback);
		b.setOnClickListener(this);

		Button b2 = (Button) view.findViewById(R.id.button_mailing_list);
		b2.setOnClickListener(this);

		Button b3 = (Button) view.findViewById(R.id.button_donate);
		b3.setOnClickListener(this);

		Button button_local_db = (Button) view.findViewById(R.id.button_local_db_settings);
		button_local_db.setOnClickListener(this);

		Button button_storage = (Button) view.findViewById(R.id.button_storage_settings);
		button_storage.setOnClickListener(this);

		switch_show_altmetric = (Switch) view.findViewById(R.id.switch_show_altmetric);
		// Each switch gets its stored state before its listener is attached, so this initial
		// setChecked does not run onCheckedChanged.
		realState_altmetric = mListener.isShowAltmetricChecked();
		switch_show_altmetric.setChecked(realState_altmetric);
		switch_show_altmetric.setOnCheckedChangeListener(this);

		textview_storage_value = (TextView) view.findViewById(R.id.textview_storage_value);

		String path_value;
		// A non-local cloud keeps data in the app files dir; otherwise the folder saved under
		// PatchesFolder is shown, and an empty value gets the secondary label.
		if (mListener.getCloudManager () != null && mListener.getCloudManager().type != CloudManager.Type.LOCAL) {
			path_value = mListener.getAppFilesDir();
		} else {
			path_value = mListener.getSharedPreferences().getString("PatchesFolder","");
		}

		// Example: with primary storage at /storage/emulated/0, a path under
		// /storage/emulated/0/Android/data gives the internal label and one under
		// /storage/AB12-34CD the secondary label.
		textview_storage_value.setText(path_value.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ? getString(R.string.settings_lab_storage_internal) : getString(R.string.settings_lab_storage_secondary));

		RelativeLayout rlFastLoad = (RelativeLayout) view.findViewById(R.id.rl_fastload_settings);

		rlFastLoad.setVisibility(View.VISIBLE);

		switch_fastload = (Switch) view.findViewById(R.id.switch_fastload_settings);
		perform_fastload = mListener.isFastLoadEnabled();
		switch_fastload.setChecked(perform_fastload);
		switch_fastload.setOnCheckedChangeListener(this);

		mListener.sendAnalytics("LabFragment", "Show", null);

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After detach the last known value is kept.
		if (mListener != null) {
			realState_altmetric = mListener.isShowAltmetricChecked();
		}
		// setChecked would run onCheckedChanged, which records analytics and, for true, opens the
		// confirmation dialog, so the switch is touched only when it is out of step.
		if (switch_show_altmetric.isChecked ()!= realState_altmetric) {
			switch_show_altmetric.setChecked(realState_altmetric);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;

		switch (v.getId()) {
			case R.id.button_send_feedback:
				mListener.sendAnalytics("LabFragment", "Send Feedback", "clicked");
				Intent emailIntent = new Intent(
						Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", getResources().getString(R.string.email_address), null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,
						getActivity().getString(R.string.email_subject));
				startActivity(Intent.createChooser(emailIntent,
						getActivity().getString(R.string.email_intent)));
				break;
			case R.id.button_mailing_list:
				mListener.sendAnalytics("LabFragment", "Mailing List", "clicked");
				// With no connection the click does nothing.
				boolean online_inst = Util.isConnectedToInternet(getActivity());
				if (online_inst) {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getActivity().getString(R.string.mailing_list_subscribe_online)));
					startActivity(intent);
				}
				break;
			case R.id.button_donate:
				mListener.sendAnalytics("LabFragment", "Donate", "clicked");
				mListener.showDonatePane();
				break;
			case R.id.button_storage_settings:
				mListener.sendAnalytics("LabFragment", "Storage", "Choose");

				// The cast assumes the host is MainActivity; any other host throws
				// ClassCastException here.
				MainActivity act = (MainActivity) getActivity();
				
				// Moving storage is offered only with a non-local cloud; with no cloud or a local
				// one the problem dialog below is shown.
				if ((act.getCloudManager() != null && act.getCloudManager().type != CloudManager.Type.LOCAL)) {
					new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_menu_save)
					.setTitle(R.string.storage_dialog_title)
					.setMessage(R.string.storage_dialog_message)
					.setPositiveButton(R.string.storage_dialog_internal,
							(dialog, which) -> {
                                String current_settings = mListener.getSharedPreferences().getString("Download Folder","");

                                // The transfer starts only when the download folder is not already
                                // under primary external storage. Its result arrives as request
                                // code CHANGE_STORAGE.
                                if (!current_settings.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    Intent intent1 = new Intent(getActivity().getApplicationContext(), FileTransferActivity.class);
                                    Bundle b1 = new Bundle();
                                    // Source is the data folder inside the current app files dir;
                                    // target is the same folder name in the app's directory on
                                    // primary external storage.
                                    b1.putString("SOURCE_FILEPATH", getAppFilesDir()+"/"+getActivity().getString(R.string.folder_name));
                                    b1.putString("TARGET_FILEPATH", Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/net.minolin.mendez/files/"+getActivity().getString(R.string.folder_name));

                                    intent1.putExtras(b1);
                                    startActivityForResult(intent1, FileTransferActivity.CHANGE_STORAGE);

                                    dialog.dismiss();
                                }
							})
					.setNegativeButton(R.string.storage_dialog_external,
							(dialog, which) -> {
                                dialog.dismiss();
                                String current_settings = mListener.getSharedPreferences().getString("Download Folder","");

                                // The chooser opens only when the download folder is already under
                                // primary storage; otherwise a notice says the move to another
                                // volume is done.
                                if (!current_settings.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                                    dialog.dismiss();
                                    new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.storage_external_alreay_done_title)
                                        .setMessage(R.string.storage_external_already_done_message)
                                        .setNeutralButton(R.string.storage_external_already_done_button, (dialog12, which12) -> {
                                            dialog12.dismiss();
                                        }).show();
                                } else {
                                    dialog.dismiss();
                                    new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.storage_external_dialog_title)
                                        .setMessage(R.string.storage_external_dialog_message)
                                        .setNeutralButton(R.string.storage_external_dialog_button, (dialog1, which1) -> {
                                            // Each volume's app files path loses its app-specific
                                            // suffix, leaving the volume root. For example,
                                            // "/storage/AB12-34CD/Android/data/net.minolin.mendez/files"
                                            // becomes "/storage/AB12-34CD".
                                            // A removed or unmounted volume has a null entry, which is left out.
                                            File[] ff = Arrays.stream(ContextCompat.getExternalFilesDirs(getActivity(),null)).filter(Objects::nonNull).toArray(File[]::new);
                                            // files keeps the order of ff, so the chosen index
                                            // points at the same volume in both.
                                            String[] files = new String[ff.length];

                                            for (int i=0; i< ff.length; i++) {
                                                files[i] = ff[i].getAbsolutePath().replace("/Android/data/net.minolin.mendez/files","");
                                            }

                                            new AlertDialog.Builder(getActivity())
                                                .setSingleChoiceItems(files,1, (dialog11, which11) -> {
                                                    Intent intent11 = new Intent(getActivity().getApplicationContext(), FileTransferActivity.class);

                                                    Bundle b11 = new Bundle();
                                                    b11.putString("SOURCE_FILEPATH", getAppFilesDir()+"/"+getActivity().getString(R.string.folder_name));
                                                    // Example: "/storage/AB12-34CD" becomes
                                                    // "/storage/AB12-34CD/Android/data/net.minolin.mendez/files/"
                                                    // followed by the folder name.
                                                    b11.putString("TARGET_FILEPATH", files[which11]+"/Android/data/net.minolin.mendez/files/"+getActivity().getString(R.string.folder_name));
                                                    intent11.putExtras(b11);
                                                    startActivityForResult(intent11, FileTransferActivity.CHANGE_STORAGE);

                                                    dialog11.dismiss();
                                            }).setTitle(getString(R.string.sdcard_chooser_title))
                                    .show();

                                    // The notice closes once the chooser has been shown.
                                    dialog1.dismiss();
                                }).show();
                        }
							}
					).show();
				} else {
					new AlertDialog.Builder(getActivity())
							.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.storage_dialog_title_problem)
							.setMessage(R.string.storage_dialog_message_problem)
							.setPositiveButton(R.string.storage_dialog_problem_ok,
									(dialog, which) -> dialog.dismiss()).show();
				}
				
				break;
              case R.id.button_local_db_settings:
                LocalCloudDialog lcd = new LocalCloudDialog(getActivity());
                lcd.show();

                break;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onActivityResult(int requestCode,int resultCode,Intent data)  {
		// TEST_INTENT is ignored. CHANGE_STORAGE is a finished file transfer. Every other request code is
		// treated as a local-database setup result.
		switch (requestCode) {
			case TEST_INTENT:
				break;

			default: {
	
				Activity activity = getActivity();
			
				// Canceled or failed results leave every preference as it was.
				if (resultCode == Activity.RESULT_OK) {
					//define shortcut variables
					SharedPreferences sp = mListener.getSharedPreferences();

					// Clearing these keys returns the local database, cloud, reference manager,
					// altmetric and first-run choices to unset before the host continues setup.
					SharedPreferences.Editor editor = sp.edit();
					//remove registered local database
					editor.remove("LastCheckPoint");
					editor.remove("PatchesFolder");
	
					//remove intro skip
					editor.remove("IntroSkipped");
					editor.remove("Show Altmetric");
					
					editor.remove("CLOUD_TYPE");
					editor.remove("isFirstTime");
			
					editor.remove("REF_MANAGER_TYPE");
					// apply updates the in-memory preferences at once, so the host callback that
					// follows already sees the cleared keys.
					editor.apply();
				
					//now call MainActivity callback for continuing the process
					mListener.localFileSetup(resultCode, data);
					//dismiss popup
					if (localPopup != null) localPopup.dismiss();
				}
				break;
			}

			case FileTransferActivity.CHANGE_STORAGE: {
				Activity activity = getActivity();

				if (resultCode == Activity.RESULT_OK) {
					//define shortcut variables
					SharedPreferences sharedPref = mListener.getSharedPreferences();
					SharedPreferences.Editor editor = sharedPref.edit();

					// The result must carry extras with a Download Folder entry; the folder name
					// segment is cut off to store its parent, e.g. with folder name F,
					// "/storage/AB12-34CD/Android/data/x/files/F" becomes
					// "/storage/AB12-34CD/Android/data/x/files".
					String d = (data.getExtras().getString("Download Folder"));
					d = d.replace("/"+getActivity().getString(R.string.folder_name),"");

					// Drops one trailing slash, e.g. "/a/b/" becomes "/a/b".
					if (d.lastIndexOf("/") == d.length()-1)
						d = d.substring(0, d.length() - 1);

					editor.putString("Download Folder", d);
					editor.apply();

					// The label is rebuilt from the host's app files dir with the same primary
					// storage test as in onCreateView.
					textview_storage_value.setText(mListener.getAppFilesDir().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ? getString(R.string.settings_lab_storage_internal) : getString(R.string.settings_lab_storage_secondary));

				}
				break;
			}
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.switch_fastload_settings:
				mListener.sendAnalytics("LabFragment", "Enable Fast Load", Boolean.toString(isChecked));
				// The setting is stored before recreate, so the rebuilt activity reads the new
				// value.
				mListener.setFastLoad (isChecked);
				getActivity().recreate();
				break;
			case R.id.switch_show_altmetric:
				mListener.sendAnalytics("LabFragment", "Show Altmetrics", Boolean.toString(isChecked));
                mListener.setShowAltmetric(isChecked);

				// Turning altmetric off while sorting by it falls back to the last-imported sort.
				if (!isChecked && mListener.getSortType() == R.id.sortbutton_altmetric)
				    mListener.setSortType(R.id.sortbutton_lastimported);
				else if (isChecked) {
                    // Turning it on asks for confirmation, though setShowAltmetric has already
                    // saved true; Yes recreates the activity and No unchecks the switch.
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.confirm_delete_title)
                            .setMessage(R.string.confirm_enroll_altmetric)
                            .setPositiveButton(R.string.confirm_dialog_yes, (dialog1, which) -> {

                                getActivity().recreate();
                            })
                            .setNegativeButton(R.string.no, (dialog1, which) -> {
                                // This runs onCheckedChanged again with false, which saves false
                                // and applies the sort fallback above.
                                switch_show_altmetric.setChecked(false);
                            }).show();
                }

				break;
		}
	}

	public interface OnLabFragmentInteractionListener extends ExtendedFragment.OnExtendedFragmentInteractionListener{
		/**
		 * Called after a successful local setup result, once the preferences above have been
		 * cleared.
		 */
		void localFileSetup(int resultCode,Intent data);

		void setRefManager(RefManager.Type type);

		void setFastLoad (boolean status);

		void setShowAltmetric (boolean status);

		int getSortType ();
	}

}
