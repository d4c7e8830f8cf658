/*
 * Shows the online release log in a WebView. When dismissed, it stores the given update date in
 * the activity and in preferences under "lastUpdateDate", and clears the activity's showUpdate
 * flag.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import net.minolin.aziz.R;

/**
 * Dialog to show update information to the user in the form of an online release log
 *
 */
public class UpdateDialog extends ExtendedDialog {

    /**
     * Date passed by the caller, kept so onDismiss can store it.
     */
    long updateDateF;

    public UpdateDialog(Context context, long updateDate) {
        super(context);
        setContentView(R.layout.popup_update);
        sendAnalytics("Popup", "Update Log", "Show");

        WebView wv = (WebView) findViewById(R.id.webView_update);
        String logURL = activity.getString(R.string.update_log_url);
        wv.loadUrl(logURL);

        Button button_dismiss = (Button) findViewById(R.id.button_updatelog_dismiss);
        button_dismiss.setOnClickListener(this);
        updateDateF = updateDate;

    }

    /**
     * The date is saved here and not in onClick, so the dismiss button only logs its analytics
     * event and calls dismiss().
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.lastUpdateDate = updateDateF;
        activity.showUpdate = false;
        editor.putLong("lastUpdateDate", updateDateF);
        editor.apply();
        return;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_updatelog_dismiss: {
                sendAnalytics("Popup", "Update Log", "Dismiss Button");
                dismiss();
                break;
            }
            default: {
                break;
            }
        }
    }

}
