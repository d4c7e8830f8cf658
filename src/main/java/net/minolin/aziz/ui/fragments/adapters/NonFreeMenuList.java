/*
 * Turns a list of strings into the rows of a search or sort popup. Each row has a label and a
 * radio group whose checked button is the adapter's checkedItem. For sort rows, buttons are hidden
 * or relabelled to suit the listener's reference-manager type; for search rows, the tag button is
 * relabelled. When the selection changes, the row checks whether ITEM_SKU is bought or full
 * premium is active. If so, the fragment's search or sort type is set and its popup dismissed. If
 * not, a ConfirmPurchase dialog is shown with this adapter as its listener, and the dialog's three
 * callbacks log analytics, dismiss both popups and, for the buy choices, start a purchase.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.util.Util;
import net.minolin.util.iap.googleplay.ConfirmPurchase;
import net.minolin.util.iap.googleplay.IabHelper;

public class NonFreeMenuList extends ArrayAdapter<String> implements ConfirmPurchase.OnPurchaseListener {

    ExtendedFragment fragment;
    int resource;
    /**
     * SKU checked on every selection, passed to analytics, and bought on a positive click.
     */
    String ITEM_SKU;
    public List<String> objects;
    private final Activity context;
    /**
     * Radio button view ID checked in every row, and the value the fragment is reset to when a
     * selection is refused; it changes only through update.
     */
    public int checkedItem;
    /**
     * Values of popupType, which chooses both the buttons adjusted in getView and whether
     * setSearchType or setSortType is called.
     */
    public static final int TYPE_SEARCH=0;
    public static final int TYPE_SORT=1;
    IabHelper mHelper;
    int popupType;

    /**
     * fragment.getListener() is dereferenced here, so the fragment must already have its listener
     * when the adapter is built.
     */
    public NonFreeMenuList(Activity context, int resource, ExtendedFragment fragment, List<String> objects, int checkedItem, String ITEM_SKU, int popupType) {
        super(context, resource, objects);
        this.context = context;
        this.objects = objects;
        this.fragment = fragment;
        this.checkedItem = checkedItem;
        this.ITEM_SKU = ITEM_SKU;
        this.resource= resource;
        this.mHelper = fragment.getListener().getIabHelper();
        this.popupType = popupType;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        View rowView = inflater.inflate(resource, parent, false);

        // Passed inside the selection lambda as the ConfirmPurchase listener, so dialog clicks
        // come back to this adapter.
        final NonFreeMenuList list = this;
        TextView sortBy = (TextView) rowView.findViewById(R.id.label_searchin);
        sortBy.setText(objects.get(position));

        RadioGroup rg = (RadioGroup) rowView.findViewById(R.id.group_sort);
        // The group is checked before its listener is attached below, so this initial check
        // triggers no purchase test or analytics.
        rg.check(checkedItem);

        //switch depending on popupType
        switch(popupType){
            case TYPE_SEARCH:{
                RadioButton rb_searchTag = (RadioButton) rowView.findViewById(R.id.button_searchtag);
                //tag label of the current reference manager, capitalized
                rb_searchTag.setText(Util.capitalizeFirst(fragment.getString(fragment.getListener().getRefManager().getTagStringID())));
                break;
            }
            case TYPE_SORT:{
                Log.v("NonFreeMenuList","TYPE SORT " + fragment.getListener().getRefManagerType().value + " " + CloudManager.Type.MENDELEY.value);

                RadioButton rb_label = (RadioButton) rowView.findViewById(R.id.sortbutton_label);
                RadioButton rb_rating = (RadioButton) rowView.findViewById(R.id.sortbutton_rating);
                RadioButton rb_fav = (RadioButton) rowView.findViewById(R.id.sortbutton_flagged);
                RadioButton rb_tags = (RadioButton) rowView.findViewById(R.id.sortbutton_tags);
                RadioButton rb_attachments = (RadioButton) rowView.findViewById(R.id.sortbutton_attachments);
                RadioButton rb_type = (RadioButton) rowView.findViewById(R.id.sortbutton_types);
                RadioButton rb_lastread = (RadioButton) rowView.findViewById(R.id.sortbutton_lastread);
                rb_tags.setText(Util.capitalizeFirst(fragment.getString(fragment.getListener().getRefManager().getTagStringID())));
                //hide sort options the current reference manager does not support
                switch (fragment.getListener().getRefManagerType()){
                    case ZOTERO:{
                        rb_label.setVisibility(View.GONE);
                        rb_rating.setVisibility(View.GONE);
                        rb_fav.setVisibility(View.GONE);
                        rb_lastread.setVisibility(View.GONE);
                        break;
                    }case MENDELEY:{
                        Log.v("NFML","MENDELEY OR ZOTERO");
                        rb_label.setVisibility(View.GONE);
                        rb_rating.setVisibility(View.GONE);
                        rb_fav.setText(fragment.getString(R.string.action_sortflagged_mendeley));
                        rb_attachments.setVisibility(View.GONE);
                        rb_type.setVisibility(View.GONE);
                        break;
                    }case PAPERS:{
                        rb_attachments.setVisibility(View.GONE);
                        rb_type.setVisibility(View.GONE);
                        break;
                    }default:break;
                }
                break;
            }
            default: break;
        }

        rg.setOnCheckedChangeListener((group, checkedId) -> {
            // Owning this SKU or full premium is enough to unlock the change.
            if(!fragment.getListener().purchased(ITEM_SKU,true) && !fragment.getListener().isFullPremium()){ //feature not purchased
                //popup confirm purchase
                fragment.getListener().sendAnalytics("PapersFragment","NonFreeMenuClicked",popupType==TYPE_SORT ? "Sort" : "Search");
                ConfirmPurchase confirmation = new ConfirmPurchase();
                confirmation.setListener(list);
                confirmation.show(fragment.getFragmentManager(), "YOYOTAG");

                //to reset back to original antecedent
                switch (popupType){
                    case TYPE_SEARCH: fragment.setSearchType(checkedItem); break;
                    case TYPE_SORT: fragment.setSortType(checkedItem);break;
                    default:break;
                }
            }else{ //feature purchased
                //call the appropriate listeners
                fragment.getListener().sendAnalytics("PapersFragment","BoughtMenuClicked",popupType==TYPE_SORT ? "Sort" : "Search");
                // Only here does the clicked checkedId reach the fragment; this adapter's
                // checkedItem stays as it was until update is called.
                switch (popupType){
                    case TYPE_SEARCH: fragment.setSearchType(checkedId); fragment.listPopupWindow.dismiss();break;
                    case TYPE_SORT: fragment.setSortType(checkedId); fragment.listSortPopupWindow.dismiss();break;
                }
            }
        });

        return rowView;
    }

    /**
     * Stores the new checked ID and notifies the adapter so that every row is re-inflated and
     * re-checked with it.
     */
    public void update(int id){
        this.checkedItem = id;
        this.notifyDataSetChanged();
    }


    @Override
    public void positiveClick() {
        fragment.getListener().sendAnalytics("PapersFragment","NonFreeMenu-PositiveClick",ITEM_SKU);
        fragment.listPopupWindow.dismiss();
        fragment.listSortPopupWindow.dismiss();
        Log.v("Yoyo","positiveClick");
        fragment.getListener().buyConsumable(fragment.getListener().getItemFromSKU(ITEM_SKU), fragment.getString(R.string.alert_purchasemade));

    }

    @Override
    public void negativeClick() {
        fragment.getListener().sendAnalytics("PapersFragment","NonFreeMenu-NegativeClick",ITEM_SKU);
        Log.v("Yoyo","negativeClick");
        fragment.listPopupWindow.dismiss();
        fragment.listSortPopupWindow.dismiss();
    }

    @Override
    public void buyallClick() {
        fragment.getListener().sendAnalytics("PapersFragment","NonFreeMenu-BuyAllClick","ALL_FEATURES");
        fragment.listPopupWindow.dismiss();
        fragment.listSortPopupWindow.dismiss();
        String UNLOCK_ALL_SKU = null;
        try {
            UNLOCK_ALL_SKU = fragment.getListener().getRemainingSKU();
        } catch (NullPointerException e) {
            fragment.alert(context.getString(R.string.alert_error) + e.toString());
        }
        Log.v("Yoyo","positiveClick");
        fragment.getListener().buyConsumable(fragment.getListener().getItemFromSKU(UNLOCK_ALL_SKU),fragment.getString(R.string.alert_purchasemade));
    }
}
