/*
 * Asks only for the password, gives it to the OwnCloudManager and signs in, writing nothing to the
 * credentials table. An empty password keeps the dialog open, and Cancel just closes it.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.owncloud.OwnCloudManager;

/**
 * Dialog to set password connecting to ownCloud
 *
 */
public class OwnCloudPasswordDialog extends ExtendedDialog {

    private EditText field_password;
    private OwnCloudManager cloudManager;

    public OwnCloudPasswordDialog(Context context, CloudManager cloudManager) {
        super(context);
        setContentView(R.layout.dialog_owncloud_password);
        // The cast requires an OwnCloudManager; other CloudManager types throw ClassCastException.
        this.cloudManager = (OwnCloudManager) cloudManager;

        Button button_ok = (Button) findViewById(R.id.button_owncloud_option_ok);
        button_ok.setOnClickListener(this);

        Button button_cancel = (Button) findViewById(R.id.button_owncloud_option_cancel);
        button_cancel.setOnClickListener(this);

        field_password = (EditText) findViewById(R.id.field_owncloud_password);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_owncloud_option_ok: {

                String password = field_password.getText().toString();
                // Whitespace counts as input; only a completely empty field is rejected.
                if (!password.equals("")) {
                    cloudManager.setPassword(password);
                    cloudManager.signIn();
                    dismiss();
                }

                break;
            }
            case R.id.button_owncloud_option_cancel: {
                dismiss();
                break;
            }
            default: {

            }
        }
    }
}
