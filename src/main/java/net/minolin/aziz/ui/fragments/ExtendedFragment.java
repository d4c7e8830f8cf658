/*
 * Base fragment that the app's screens extend to share a link to their host activity. onAttach
 * casts the activity to OnExtendedFragmentInteractionListener and onDetach clears it, so the
 * helpers that forward to the host work only while the fragment is attached. Search and sort
 * choices are kept in fields, passed on to the host and pushed into the NonFreeMenuList adapters
 * that setUpSearchFilter and setUpSorting build for two ListPopupWindow menus. The other helpers
 * show toasts, write verbose logs and run a card flip animation.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.refmanagers.RefManager;
import net.minolin.aziz.ui.fragments.adapters.NonFreeMenuList;
import net.minolin.util.iap.YInAppItem;
import net.minolin.util.iap.YInAppPurchase;
import net.minolin.util.iap.googleplay.IabHelper;
import net.minolin.util.net.LogWriter;
import net.minolin.util.ui.animations.FlipAnimation;

import org.json.JSONArray;

public class ExtendedFragment extends Fragment {

    /**
     * Log tag for print; while it is null, print falls back to a fixed tag.
     */
    protected String TAG;

    protected OnExtendedFragmentInteractionListener mListener;

	public boolean introFinished = false;

	public int config = 0;

	boolean isLiteVersion = false;

	/**
	 * View id of the chosen search button, not an index; it also seeds the search filter adapter
	 * as its current selection.
	 */
	public int searchType = R.id.button_searchtitle;

	/** The refernce manager instance */
	public RefManager refManager;

    /** The in-app billing manager */
    private IabHelper mHelper;

	CloudManager cloudManager;

	RelativeLayout l2;

	List<String> popupSearchLabel;

	private NonFreeMenuList popupSortList;

	private ArrayList<String> popupSortLabel;

	private NonFreeMenuList searchFilterList;

    /**
     * Sort button id from setSortType; stays -1 until a sort is chosen, and seeds the sort adapter
     * when setUpSorting runs.
     */
    int sortingType = -1;

    public ListPopupWindow listPopupWindow, listSortPopupWindow;

	// 1 = ascending, 0 = descending
	int sortingDirection = 1;

	String currentItemSKU = "";

	public ExtendedFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Base fragments add nothing to the options menu; a subclass can switch this on after
		// calling super.
		setHasOptionsMenu(false);
	}
	
	public void setRefManager(RefManager refmanager) {
		refManager = refmanager;
	}

    public void setIabHelper(IabHelper helper) {
        mHelper = helper;
    }
	
	public void setCloudManager (CloudManager cloudmanager) {
		cloudManager = cloudmanager;
	}
	
	public String getAppFilesDir() {
		// Delegates to the host, so it throws NullPointerException before onAttach or after
		// onDetach.
		return mListener.getAppFilesDir();
	}
	
	public CloudManager getCloudManager () {
		return cloudManager;
	}

	/**
	 * Decimal text of an int, e.g. 42 gives "42" and -7 gives "-7".
	 */
	public String i(int number) {
		return Integer.toString(number);
	}
	
	public void fullVersionAlert() {
		CharSequence text = "This feature is not available!";
		int duration = Toast.LENGTH_SHORT;

		// Uses the activity as context, so the fragment must be attached when this is called.
		Toast toast = Toast.makeText(getActivity(), text, duration);
		toast.show();
	}
	
	public void alert (String alertMsg) {
		CharSequence text = alertMsg;
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(getActivity(), text, duration);
		toast.show();
	}

	public void alert (String alertMsg, View view) {
		CharSequence text = alertMsg;
		int duration = Toast.LENGTH_SHORT;

		// Takes the context from the given view instead of calling getActivity().
		Toast toast = Toast.makeText(view.getContext(), text, duration);
		toast.show();
	}
	
	public void setIntroFinished (boolean value) {
		introFinished = value;
	}
	
	public void setSearchType (int id) {
		searchType = id;

		// Section numbers sent to the host are papers 0, authors 1 and collections 2; any other
		// subclass skips the host call but still keeps the id and refreshes the filter list.
		try {
			if (this instanceof PapersFragment)
				mListener.setSearchType(id, 0);
			else if (this instanceof CollectionFragment)
				mListener.setSearchType(id, 2);
			else if (this instanceof AuthorFragment)
				mListener.setSearchType(id, 1);
		} catch (Exception e) {
			// A failed host call is shown as a toast and logged rather than rethrown, so the
			// filter list below is still refreshed.
			alert (getActivity().getString(R.string.alert_error) +  e.toString());
			print("Problem calling back the MainActivity! " + e.toString());
		}

		print("SearchType: " + searchType);
		
		// Null until setUpSearchFilter has run; update marks the new id in the popup list.
		if (searchFilterList != null)
			searchFilterList.update(id);
	}
	
	public void print (String what) {
		// A null message makes Log.v throw NullPointerException; the handler then logs a fixed,
		// non-null warning, so the recursive call cannot fail the same way.
		try {
			if (TAG != null) {
				Log.v(TAG,what);
			} else {
				Log.v ("Yoyo:UnknownFragment", what);
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			print ("WARNING: print message wass NULL");
		}
	}

	public void print (String what, boolean write_to_log) {
		print(what);
		// When asked, the message is also handed to LogWriter.append after the logcat line.
		if (write_to_log)
			LogWriter.append(what);
	}

	public void setSortType (int id) {
		sortingType = id;

		try {
			// The host learns the new sort type before PapersFragment.sort() runs; other
			// subclasses only record it.
			mListener.setSortType(id);

			if (this instanceof PapersFragment) {
				PapersFragment pf = (PapersFragment) this;
				pf.sort();
			}
		} catch (Exception e) {
			alert (getActivity().getString(R.string.alert_error) +  e.toString());
			print("Problem calling back the MainActivity! " + e.toString());
		}

		print("SortType: " + sortingType);

		// Null until setUpSorting has run.
		if (popupSortList != null)
			popupSortList.update(id);
	}

	/**
	 * The icon is chosen from the sortingDirection field: 0 shows the down icon, 1 or any other
	 * value the up icon. Only a PapersFragment is touched.
	 */
	public void setSortDirection (int id) {

		if (this instanceof PapersFragment) {
			PapersFragment pf = (PapersFragment) this;

			if (sortingDirection == 0)
				pf.sortingDirIcon = R.drawable.down512;
			else
				pf.sortingDirIcon = R.drawable.up512;

			// findItem returns null when the host menu lacks action_sort_direction, so the host
			// menu must already hold that item.
			MenuItem sortIcon = mListener.getMenu().findItem(R.id.action_sort_direction);
			sortIcon.setIcon(this.getResources().getDrawable(pf.sortingDirIcon));
		}
	}

	/**
	 * ef becomes both the adapter's owner and the popup's click handler; it must implement
	 * AdapterView.OnItemClickListener or the cast below throws ClassCastException. The list has
	 * one label and starts from the current searchType.
	 */
	public void setUpSearchFilter (ExtendedFragment ef) {

		popupSearchLabel = new ArrayList<>();
		popupSearchLabel.add(getActivity().getString(R.string.search_popup_label));

		searchFilterList = new NonFreeMenuList (getActivity(),R.layout.fragment_papers_filtermenu, ef, popupSearchLabel, searchType, "net.minolin.mendez.articles.searchfilter", 0);

		listPopupWindow = new ListPopupWindow(getActivity());
		listPopupWindow.setAdapter(searchFilterList);
		listPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDark)));
		listPopupWindow.setWidth((int)getActivity().getResources().getDimension(R.dimen.searchpopup_width));
		listPopupWindow.setModal(true);
		listPopupWindow.setOnItemClickListener((AdapterView.OnItemClickListener) ef);
	}

	/**
	 * Same shape as setUpSearchFilter but for sorting: it starts from sortingType and passes 1 as
	 * the last adapter argument where the search filter passes 0.
	 */
	public void setUpSorting (ExtendedFragment ef) {

		popupSortLabel = new ArrayList<>();
		popupSortLabel.add(getActivity().getString(R.string.sort_popup_label));

		popupSortList = new NonFreeMenuList (getActivity(),R.layout.fragment_papers_sortmenu, ef, popupSortLabel, sortingType, "net.minolin.mendez.articles.sorttype", 1);
		listSortPopupWindow = new ListPopupWindow(getActivity());
		listSortPopupWindow.setAdapter(popupSortList);
		listSortPopupWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(),R.color.colorPrimaryDark)));
		listSortPopupWindow.setWidth((int)getActivity().getResources().getDimension(R.dimen.sortpopup_width));
		listSortPopupWindow.setModal(true);
		listSortPopupWindow.setOnItemClickListener((AdapterView.OnItemClickListener) ef);
	}

	public String getTAG () {
		return TAG;
	}

	public void setConfiguration (int value) {
		config = value;
	}

	public void onSearchClosed () {}

	public boolean isFastLoadEnabled() {
		return mListener.isFastLoadEnabled();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Every host activity must implement the listener; any other activity fails here at
			// attach time.
			mListener = (OnExtendedFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement onSettingsFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After this the helpers that forward to the host fail until the next onAttach.
		mListener = null;
	}

	public void flipCard (final View rootLayout, final View facedown, final View faceup, final boolean isTablet) {
		FlipAnimation flipAnimation = new FlipAnimation(facedown, faceup, isTablet);
		// If facedown is already GONE the other face is showing, so the animation is reversed to
		// flip back. It is started on rootLayout rather than on either face.
		if (facedown.getVisibility() == View.GONE)
		{
			flipAnimation.reverse(isTablet);
		}
		rootLayout.startAnimation(flipAnimation);
	}

	public OnExtendedFragmentInteractionListener getListener() {
		return this.mListener;
	}

	public interface OnExtendedFragmentInteractionListener { // all extended fragments have the interesting minimum
        boolean isFullPremium();

        RefManager.Version getPapersVersion ();

        SharedPreferences getSharedPreferences ();

		Menu getMenu ();

		// Goole Play Properties
		ArrayList<YInAppPurchase> getPurchases ();

        String getRemainingSKU ();

        IabHelper getIabHelper ();

        File getDatabasePath (String path);

		void setUpWait (int wait_tick);

		void removeActionBarElevation ();

		void resetActionBarElevation ();

		void increaseDownloadingCount ();

        void setSearchType(int id, int section);

        void setSortType(int id);

        CloudManager getCloudManager ();

		String getDBPath ();

        String getAppFilesDir ();

		boolean isCitationChecked();

		boolean isFastLoadEnabled();

		public boolean isShowAltmetricChecked ();

		public boolean isShowLabelChecked ();

		RefManager getRefManager ();

        RefManager.Type getRefManagerType ();

		String getRealTitle ();

		void buyConsumable (YInAppItem item, String req_uid);
		
		void showWaitPopup(View anchor, int what);

		void dismissWaitPopup();

        boolean syncSkipped ();

        void setTitle(String title);

		void decreaseDownloadingCount();

		int getDownloadingCount ();

		YInAppItem getItemFromSKU (String sku);

        JSONArray getTagColors ();

        void sendAnalytics (String user_action, String label, String value);

		boolean checkFullPremium ();

		boolean timeToRate ();

		boolean isFirstTimer ();

		boolean purchased ( String checked_sku, boolean remove );

		boolean isSortTypeAltmetric();

		void showDonatePane();

		void updateIcons();
	}

}
