/*
 * Offers three actions: rating the app in the store, opening the donate pane, or turning the
 * request off for good. Turning it off clears the flag both in the activity and in preferences.
 * Only the stop-asking choice closes the dialog; rating and donating leave it open.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import net.minolin.aziz.R;

/**
 * Dialog that thanks the user before prompting to rate the app on Google Playstore
 *
 */
public class RateUsDialog extends ExtendedDialog {


    public RateUsDialog(Context context) {
        super(context);
        setContentView(R.layout.popup_rateus);
        // Sent from the constructor, so analytics counts a show whenever the dialog is
        // constructed, even if show() is never called.
        sendAnalytics("Popup", "RateUs", "Show");

        Button button_rateus = (Button) findViewById(R.id.button_rateus);
        button_rateus.setOnClickListener(this);

        Button button_donate = (Button) findViewById(R.id.button_donate);
        button_donate.setOnClickListener(this);

        Button button_stop_asking = (Button) findViewById(R.id.button_dismiss_forever);
        button_stop_asking.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_dismiss_forever: {
                sendAnalytics("Popup", "RateUs", "Stop Asking");
                activity.askForRating = false;
                // Make sure it does not show next time we start the app
                editor.putBoolean("askForRating", false);
                editor.apply();
                dismiss();
                break;
            }
            case R.id.button_rateus: {
                sendAnalytics("Popup", "RateUs", "RateUs Button clicked");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.minolin.mendez"));
                // A device without an app store has no viewer for this address.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    activity.alert(activity.getString(R.string.alert_error));
                }
                break;
            }
            case R.id.button_donate: {
                sendAnalytics("Popup", "RateUs", "Donate Button clicked");
                activity.showDonatePane();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.v("RateUsDialog", "dismissed");
        return;
    }

}
