/*
 * Offers three donation buttons, each of which starts an in-app consumable purchase. The
 * constructor inflates the donate layout and registers this dialog as the click listener of the
 * three buttons. onClick sends an analytics event labelled with the item, then asks the activity
 * to buy that item and passes the purchase-made message.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import net.minolin.aziz.R;

public class DonateDialog extends ExtendedDialog {
    public DonateDialog(Context context) {
        super(context);
        // Inflate "donate dialog"
        setContentView(R.layout.popup_donate);

        RelativeLayout donateDialogLayout = (RelativeLayout) findViewById(R.id.rl_donate);
        Button donate1 = (Button) donateDialogLayout.findViewById(R.id.button_mendeley_option_ok);
        donate1.setOnClickListener(this);

        Button donate2 = (Button) donateDialogLayout.findViewById(R.id.button_mendeley_option_cancel);
        donate2.setOnClickListener(this);

        Button donate3 = (Button) donateDialogLayout.findViewById(R.id.button_donate3);
        donate3.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // The mapping goes by resource id, not by the id names: the "ok" id buys the coffee item,
        // the "cancel" id buys the sandwich item, and button_donate3 buys the meal item.
        switch (v.getId()) {
            case R.id.button_donate3: {
                activity.sendAnalytics("AboutFragment", "Donate", "Meal");
                activity.buyConsumable(activity.INAPP_MEAL_ITEM, activity.getString(R.string.alert_purchasemade));
                break;
            }
            case R.id.button_mendeley_option_cancel: {
                activity.sendAnalytics("AboutFragment", "Donate", "Sandwich");
                activity.buyConsumable(activity.INAPP_SANDWICH_ITEM,activity.getString(R.string.alert_purchasemade));
                break;
            }
            case R.id.button_mendeley_option_ok: {
                activity.sendAnalytics("AboutFragment", "Donate", "Coffee");
                activity.buyConsumable(activity.INAPP_COFFEE_ITEM,activity.getString(R.string.alert_purchasemade));
                break;
            }
        }
    }
}
