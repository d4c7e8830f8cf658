/*
 * Base class for the app's dialogs. It casts the context to MainActivity, hides the title bar and
 * registers itself as its own dismiss listener. It also opens a settings editor that subclasses
 * use. onClick and onDismiss are empty here, so subclasses override only the callbacks they need.
 */
package net.minolin.aziz.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;

import net.minolin.aziz.MainActivity;

public class ExtendedDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    MainActivity activity;

    SharedPreferences.Editor editor;

    public ExtendedDialog(Context context) {
        super(context);
        // Any other kind of context throws ClassCastException, so these dialogs can only be built
        // from MainActivity.
        activity = (MainActivity) context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setOnDismissListener(this);

        editor = activity.settings.edit();
    }

    @Override
    public void onClick(View v) {

    }

    public void sendAnalytics(String category, String action, String label) {
        activity.sendAnalytics(category, action, label);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
