/*
 * Shows a purchase screen for one in-app item and starts a purchase when either of its two buttons
 * is pressed. Callers set the item with setItem before the view is created, so the analytics event
 * and the preview image use it. The donate button buys the item's own SKU, while the unlock-all
 * button buys whatever SKU the listener's getRemainingSKU returns. Both paths then go through the
 * listener's getItemFromSKU and buyConsumable. Creating the view removes the action bar elevation,
 * and detaching restores it.
 */
package net.minolin.aziz.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import net.minolin.aziz.R;

public class BuyFragment extends ExtendedFragment implements View.OnClickListener {

    private OnExtendedFragmentInteractionListener mListener;
    public Button unlock_all_button;

    public Button donate_button;

    public BuyFragment() {
        print("BuyFragment() called");
    }

    /**
     * Stores the item shown by this screen; a later image change only reaches the screen through
     * updateImg.
     */
    public void setItem(int itemId, String itemName, String ITEM_SKU, int printscreen_res){
        this.itemName = itemName;
        this.itemId = itemId;
        this.ITEM_SKU = ITEM_SKU;
        this.printscreen_res = printscreen_res;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnExtendedFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSettingsFragmentInteractionListener");
        }
    }
    public String itemName;
    public int itemId;
    public String ITEM_SKU;
    ImageView img;
    /**
     * Defaults to the white logo until setItem supplies a screenshot resource.
     */
    int printscreen_res = R.drawable.logo_white;

    /**
     * img is null until onCreateView runs, so calls made before then only change the stored
     * resource.
     */
    public void updateImg(){
        if (img!=null)
            img.setImageResource(printscreen_res);
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_buy, container, false);

        donate_button = (Button) v.findViewById(R.id.donate_button);
        donate_button.setOnClickListener(this);
        donate_button.setEnabled(true);

        unlock_all_button = (Button) v.findViewById(R.id.donate_unlockall_button);
        unlock_all_button.setOnClickListener(this);
        unlock_all_button.setEnabled(true);

        img = (ImageView)v.findViewById(R.id.app_logo);
        // A negative resource id falls back to the white logo.
        if (printscreen_res > -1)
            img.setImageResource(printscreen_res);
        else
            img.setImageResource(R.drawable.logo_white);

        mListener.sendAnalytics("BuyFragment", "Show", itemName);
        mListener.removeActionBarElevation();

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Must run before mListener is cleared, because the listener restores the action bar
        // elevation.
        mListener.resetActionBarElevation();
        mListener = null;
    }

    @Override
    public void onClick(View v) {



        // Both buttons share this handler; clicks from any other view are ignored.
        if (v == donate_button || v == unlock_all_button) {
            if (v == donate_button) {
                mListener.sendAnalytics("BuyFragment", "Button", itemName);
            } else {
                mListener.sendAnalytics("BuyFragment", "Button", "Unlock All");
            }
            // If getRemainingSKU throws, an alert is shown and sku stays null, which is still
            // passed to getItemFromSKU below.
            String sku = null;
            try {
                if (v == donate_button) sku = ITEM_SKU;
                else {
                    sku = mListener.getRemainingSKU();
                }
            } catch (NullPointerException e) {
                alert(getActivity().getString(R.string.alert_error) + " " + e.toString());
            }

            mListener.buyConsumable(mListener.getItemFromSKU(sku), getString(R.string.alert_purchasemade));
        }
    }
}
