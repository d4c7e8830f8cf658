/*
 * Asks for the account email and, once one is entered, saves it under "Mendeley Email", sets it as
 * the login on the current MendeleyRefManager, and starts a DatabaseRetriever. Cancel, Back or an
 * outside touch instead marks the app as first-start again.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.minolin.aziz.DatabaseRetriever;
import net.minolin.aziz.R;
import net.minolin.aziz.refmanagers.mendeley.MendeleyRefManager;

/**
 * Dialog to ask for the user's login (mendeley)
 *
 */
public class MendeleyLoginDialog extends ExtendedDialog {
    /**
     * Read only when OK is pressed; the constructor moves focus onto it.
     */
    EditText emailField;

    public MendeleyLoginDialog(Context context) {
        super(context);
        setContentView(R.layout.popup_mendeley_login);
        emailField = (EditText) findViewById(R.id.field_mendeley_email);
        emailField.clearFocus();
        emailField.requestFocus();

        Button button_mw_ok = (Button) findViewById(R.id.button_mendeley_option_ok);
        button_mw_ok.setOnClickListener(this);

        Button button_mw_cancel = (Button) findViewById(R.id.button_mendeley_option_cancel);
        button_mw_cancel.setOnClickListener(this);
        // Back or a touch outside abandons the retrieval as Cancel does.
        setOnCancelListener(dialog -> onClick(button_mw_cancel));

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_mendeley_option_ok: {
                String email = emailField.getText().toString();
                // An empty field leaves the dialog open with nothing saved or retrieved.
                if (email != null && !email.equals("")) {
                    activity.print("Entered an email " + email);
                    editor.putString("Mendeley Email", email);
                    editor.apply();
                    // Force download;
                    ((MendeleyRefManager) activity.getRefManager()).setLogin(email);
                    new DatabaseRetriever(activity).execute();
                    dismiss();
                }
                break;
            }
            case R.id.button_mendeley_option_cancel: {
                // No library is retrieved: the first-start screen stays usable, now and at the
                // next start.
                activity.firstTimer = true;
                editor.putBoolean("isFirstTime", true).apply();
                dismiss();
                break;
            }
            default:
                break;
        }
    }
}
