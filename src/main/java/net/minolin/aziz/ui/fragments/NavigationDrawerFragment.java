/*
 * Shows the app's tabs as a plain white list inside a DrawerLayout and forwards the position of a
 * tapped row to the hosting activity. The activity must implement NavigationDrawerCallbacks: it is
 * stored at attach, cleared at detach, and called back each time the view is made. setUp must then
 * supply the drawer layout and the id of the view holding this fragment. Until it has,
 * isDrawerOpen answers false, a tap only reports its position, and the home button is left to the
 * superclass.
 */
package net.minolin.aziz.ui.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.ui.fragments.adapters.DrawerList;
import net.minolin.aziz.ui.fragments.data.DrawerData;

/**
 * The navigation drawer: one row per tab. Its view asks the activity for the tab list as it is
 * created, and a tapped row is reported through onNavigationDrawerItemSelected.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);

        void onNavigationDrawerCreateView(NavigationDrawerFragment drawerFragment);
    }

    public ArrayList<DrawerData> data = new ArrayList<>();
    public DrawerList drawerAdapter;

    private NavigationDrawerCallbacks callbacks;
    private DrawerLayout drawerLayout;
    private View fragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the activity does not implement
        // NavigationDrawerCallbacks, so a host without it fails at attach rather than on the first
        // tap.
        callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap arriving after detach is dropped by the null check in selectItem.
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The callback runs before the adapter is built, so a list the activity passes to
        // setDataList during this call is the one the new adapter shows. With no adapter yet,
        // setDataList only stores it.
        callbacks.onNavigationDrawerCreateView(this);
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        drawerAdapter = new DrawerList(getActivity(), data);
        listView.setAdapter(drawerAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> selectItem(position));
        return listView;
    }

    /**
     * Stores the list for the next view and, when an adapter already exists, hands the list to
     * that adapter too.
     */
    public void setDataList(ArrayList<DrawerData> data) {
        this.data = data;
        if (drawerAdapter != null)
            drawerAdapter.update(data);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        // Needed so that onOptionsItemSelected below receives taps on the home button.
        setHasOptionsMenu(true);
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Each open and close makes the activity prepare its options menu again, so the menu can
        // follow the drawer's state.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                getActivity().invalidateOptionsMenu();
            }
        });
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    private void selectItem(int position) {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(fragmentContainerView);
        if (callbacks != null)
            callbacks.onNavigationDrawerItemSelected(position);
        // The action bar shows the menu of the tab just selected.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer. Before setUp, drawerLayout is null and the tap goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            if (isDrawerOpen())
                drawerLayout.closeDrawer(fragmentContainerView);
            else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
