/*
 * Asks which PAPERS version applies. The OK button selects PAPERS2 and the Cancel button PAPERS3,
 * and both set the activity's manager type to PAPERS. The third button leaves both values as they
 * were and clears the activity's manager radio group. Each choice is reported to analytics.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.RefManager;

public class PapersVersionDialog extends ExtendedDialog {

    public PapersVersionDialog(Context context) {
        super(context);
        setContentView(R.layout.popup_papers_version);

        // Despite its id, the layout's OK button stands for PAPERS2, as the onClick branch shows.
        Button button_papers2 = (Button) findViewById(R.id.button_option_ok);
        button_papers2.setOnClickListener(this);

        Button button_papers3 = (Button) findViewById(R.id.button_option_cancel);
        button_papers3.setOnClickListener(this);

        Button button_cancelsync = (Button) findViewById(R.id.button_option_cancelsync);
        button_cancelsync.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_option_ok: {
                sendAnalytics("Intro", "Choose Papers Version", "2");
                activity.REF_MANAGER_TYPE = RefManager.Type.PAPERS;
                activity.PAPERS_VERSION = RefManager.Version.PAPERS2;
                dismiss();
                break;
            }
            case R.id.button_option_cancel: {
                sendAnalytics("Intro", "Choose Papers Version", "3");
                activity.REF_MANAGER_TYPE = RefManager.Type.PAPERS;
                activity.PAPERS_VERSION = RefManager.Version.PAPERS3;
                dismiss();
                break;
            }
            case R.id.button_option_cancelsync: {
                sendAnalytics("Intro", "Choose Papers Version", "Cancelled");
                // Clearing the check leaves no manager selected in the group, while
                // REF_MANAGER_TYPE and PAPERS_VERSION keep their earlier values.
                activity.radioGroup_manager.clearCheck();
                dismiss();
                break;
            }
            default:
                break;
        }
    }
}
