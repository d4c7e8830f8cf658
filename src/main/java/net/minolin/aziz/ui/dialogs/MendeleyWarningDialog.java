/*
 * Warns before a cloud reference manager is contacted. It shows the layout's own text for MENDELEY
 * and the label_zotero_warning text for any other type. OK records that the user was warned and
 * replays the click on the activity view that opened the dialog. Cancel only closes it, and the
 * tutorial button opens the link matching the type. Each choice is sent to analytics, labelled
 * with the type's value.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.RefManager;

/**
 * Dialog to warn the user before communicating with the cloud
 *
 */
public class MendeleyWarningDialog extends ExtendedDialog {

    RefManager.Type manager_type;
    /**
     * Id of the activity view whose click opened this dialog; OK looks that view up again and
     * passes it to activity.onClick.
     */
    int parentButtonId;

    public MendeleyWarningDialog(Context context, RefManager.Type type, int parentButtonID) {
        super(context);
        setContentView(R.layout.popup_mendeley_warning);
        manager_type = type;
        parentButtonId = parentButtonID;
        TextView warning_text = (TextView) findViewById(R.id.label_mendeley_login);

        // Only the non-MENDELEY case replaces the label, so MENDELEY keeps the text set in the
        // layout.
        if (type != RefManager.Type.MENDELEY) {
            warning_text.setText(activity.getString(R.string.label_zotero_warning));
        }

        Button button_mw_ok = (Button) findViewById(R.id.button_mendeley_option_ok);
        button_mw_ok.setOnClickListener(this);

        Button button_mw_cancel = (Button) findViewById(R.id.button_mendeley_option_cancel);
        button_mw_cancel.setOnClickListener(this);

        Button button_mw_tutorial = (Button) findViewById(R.id.button_mendeley_option_tutorial);
        button_mw_tutorial.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_mendeley_option_ok: {
                sendAnalytics("Intro", manager_type.value + " Warning", "OK");
                // Set before the replayed click, so the activity's handler already sees the user
                // as warned when it runs.
                activity.refWarned = true;
                activity.onClick(activity.findViewById(parentButtonId));
                dismiss();
                break;
            }
            case R.id.button_mendeley_option_cancel: {
                sendAnalytics("Intro", manager_type.value + " Warning", "Cancel");
                dismiss();
                break;
            }
            case R.id.button_mendeley_option_tutorial: {
                sendAnalytics("Intro", manager_type.value + " Warning", "Show Tutorial");
                // Any type other than MENDELEY opens the tutorial_zotero link.
                if (manager_type == RefManager.Type.MENDELEY) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources()
                            .getString(R.string.tutorial_mendeley)));
                    activity.startActivity(browserIntent);
                } else {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources()
                            .getString(R.string.tutorial_zotero)));
                    activity.startActivity(browserIntent);
                }

                dismiss();
                break;
            }
            default: {
                break;
            }
        }
    }
}
