/*
 * Shows an About screen whose clickable entries each log an analytics event through the host's
 * listener and then open a link, mostly a URI taken from string resources, or an email chooser.
 * The host activity must implement OnExtendedFragmentInteractionListener. onAttach enforces this,
 * and onCreateView, onClick, onDetach and the click handlers all call into it, so it is only
 * usable between attach and detach. A DonateDialog is rebuilt each time the view is created. It
 * can be shown once at creation or from the options menu. Creating the view removes the action bar
 * elevation, and onDetach restores it.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.dialogs.DonateDialog;
import net.minolin.util.Util;

public class AboutFragment extends ExtendedFragment implements View.OnClickListener{
    /**
     * Set in onAttach and cleared in onDetach, so the click handlers assume the fragment is
     * attached.
     */
    private OnExtendedFragmentInteractionListener mListener;
    /**
     * A one-shot flag: onCreateView reads it and resets it to false after showing the dialog.
     */
    private boolean showDonate = false;
    /**
     * Created in onCreateView, so the donate menu item depends on the view having been built at
     * least once.
     */
    public DonateDialog dialog;


    /**
     * The arguments bundle is empty. The only setup is showDonateOnCreate, which must be called
     * before the view is created.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Each case logs category "AboutFragment" and action "Redirect" before starting an
        // activity, and a view id without a case does nothing. Apart from the twitter and facebook
        // cases, a URI that no installed app can handle makes startActivity throw, uncaught.
        switch (v.getId()) {
            case R.id.ll_ezprepnancy:
                mListener.sendAnalytics("AboutFragment", "Redirect", "EZPregnancy");
                Intent ezPregIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_ezpregnancy)));
                startActivity(ezPregIntent);
                break;
            case R.id.ll_azizlite:
                mListener.sendAnalytics("AboutFragment", "Redirect", "AzizLite");
                Intent azizliteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_azizlite)));
                startActivity(azizliteIntent);
                break;
            case R.id.ll_mendez:
                mListener.sendAnalytics("AboutFragment", "Redirect", "MendEZ");
                Intent mendezIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_mendez)));
                startActivity(mendezIntent);
                break;
            case R.id.ll_zotez:
                mListener.sendAnalytics("AboutFragment", "Redirect", "ZotEZ");
                Intent zotezIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_zotez)));
                startActivity(zotezIntent);
                break;
            case R.id.ll_ezpaperz:
                mListener.sendAnalytics("AboutFragment", "Redirect", "EZPaperz");
                Intent ezpaperzIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_ezpaperz)));
                startActivity(ezpaperzIntent);
                break;
            case R.id.ll_eastover:
                mListener.sendAnalytics("AboutFragment", "Redirect", "Eastover");
                Intent eastoverIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_eastover)));
                startActivity(eastoverIntent);
                break;
            case R.id.ll_friedchicken:
                mListener.sendAnalytics("AboutFragment", "Redirect", "FriedChicken");
                Intent friedchickenIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_friedchicken)));
                startActivity(friedchickenIntent);
                break;
            case R.id.logo_yohan:
                mListener.sendAnalytics("AboutFragment", "Redirect", "Personal Website");
                Intent browserIntent3 = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        getResources().getString(R.string.website_address_perso)));
                startActivity(browserIntent3);
                break;
            case R.id.linkedin:
                mListener.sendAnalytics("AboutFragment", "Redirect", "LinkedIn");
                Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.linkedin_web)));
                startActivity(browserIntent2);
                break;
            case R.id.gplus:
                mListener.sendAnalytics("AboutFragment", "Redirect", "Google+");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.gplus_web))));
                break;
            case R.id.twitter:
                mListener.sendAnalytics("AboutFragment", "Redirect", "Twitter");
                // The app-specific URI is tried first. If starting it throws, for example because
                // no installed app handles it, the web address is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.twitter_app))));
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.twitter_web))));
                }
                break;
            case R.id.facebook:
                mListener.sendAnalytics("AboutFragment", "Redirect", "Facebook");
                // Same app-first, web-fallback order as the twitter case.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.facebook_app)));
                    startActivity(intent);
                } catch (Exception e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getString(R.string.facebook_web))));
                }
                break;
            case R.id.www:
                mListener.sendAnalytics("AboutFragment", "Redirect", "Web");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        Util.getString(getActivity(),R.string.website_address, R.string.website)));
                startActivity(browserIntent);
                break;
            case R.id.email:
                mListener.sendAnalytics("AboutFragment", "Redirect", "e-mail");
                // ACTION_SENDTO with a mailto URI limits the choice to email apps, and the chooser
                // lets the user pick one with the subject already filled in.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getResources().getString(R.string.email_address), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.email_subject));
                startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.email_intent)));
                break;
        }
    }
    /**
     * Only has an effect if called before onCreateView runs, since that is the only place the flag
     * is read.
     */
    public void showDonateOnCreate(boolean value){
        this.showDonate = value;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnExtendedFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown so that a host of the wrong type fails at attach time, not at the first
            // click.
            throw new ClassCastException(activity.toString()
                    + " must implement onSettingsFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_about, container, false);

        // Every id registered here is routed to onClick, so adding an entry needs both a
        // registration here and a case there.
        v.findViewById(R.id.twitter).setOnClickListener(this);
        v.findViewById(R.id.www).setOnClickListener(this);
        v.findViewById(R.id.facebook).setOnClickListener(this);
        v.findViewById(R.id.gplus).setOnClickListener(this);
        v.findViewById(R.id.email).setOnClickListener(this);
        v.findViewById(R.id.linkedin).setOnClickListener(this);
        v.findViewById(R.id.logo_yohan).setOnClickListener(this);
        v.findViewById(R.id.ll_eastover).setOnClickListener(this);
        v.findViewById(R.id.ll_friedchicken).setOnClickListener(this);
        v.findViewById(R.id.ll_ezprepnancy).setOnClickListener(this);
        v.findViewById(R.id.ll_azizlite).setOnClickListener(this);
        v.findViewById(R.id.ll_ezpaperz).setOnClickListener(this);
        v.findViewById(R.id.ll_mendez).setOnClickListener(this);
        v.findViewById(R.id.ll_zotez).setOnClickListener(this);

        ((TextView)v.findViewById(R.id.version_label)).setText("version 2018.0.1-b71 (build 1300071)");


        dialog = new DonateDialog(getActivity());
        // Clearing the flag means a later re-creation of the view (for example after returning
        // from the back stack) does not show the dialog again unless showDonateOnCreate(true) is
        // called once more.
        if(this.showDonate){
            dialog.show();
            showDonate = false;
        }
        // Hide the entry of the app this build belongs to
        switch (2){
            case 0:
                v.findViewById(R.id.ll_azizlite).setVisibility(View.GONE);
                break;
            case 1:
                v.findViewById(R.id.ll_ezpaperz).setVisibility(View.GONE);
                break;
            case 2:
                v.findViewById(R.id.ll_mendez).setVisibility(View.GONE);
                break;
            case 3:
                v.findViewById(R.id.ll_zotez).setVisibility(View.GONE);
                break;
            default:
                v.findViewById(R.id.ll_azizlite).setVisibility(View.GONE);
                break;
        }
        // Logged each time the view is created, with a null label.
        mListener.sendAnalytics("AboutFragment", "Show", null);
        // Paired with resetActionBarElevation in onDetach, so the elevation is only removed while
        // this screen is attached.
        mListener.removeActionBarElevation();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must run before mListener is cleared below, or this call would hit null.
        mListener.resetActionBarElevation();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones not handled here, so the menu event always
        // counts as consumed by this fragment.
        switch (item.getItemId()) {
            case R.id.action_rate:
                final String appPackageName = "net.minolin.mendez";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme opens the store page for the fixed package id above.
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                // A device without an app store has no viewer for this address.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    alert(getString(R.string.alert_error));
                }
                break;
            case R.id.action_donate:
                dialog.show();
                break;
        }
        return true;
    }


}
