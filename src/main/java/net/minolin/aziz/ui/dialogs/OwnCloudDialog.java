/*
 * Collects a server address, login and password and stores them as one row in the manager's
 * credentials table. It then hands the password to the OwnCloudManager and signs in. OK does
 * nothing until all three fields are filled; Cancel only closes the dialog.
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
 * Dialog to connect to ownCloud
 *
 */
public class OwnCloudDialog extends ExtendedDialog {

    private EditText field_login;
    private EditText field_password;
    private EditText field_base_url;
    private OwnCloudManager cloudManager;

    public OwnCloudDialog(Context context, CloudManager cloudManager) {
        super(context);
        setContentView(R.layout.dialog_owncloud_setup);
        // The constructor requires an OwnCloudManager; another CloudManager subtype throws
        // ClassCastException here.
        this.cloudManager = (OwnCloudManager) cloudManager;

        Button button_ok = (Button) findViewById(R.id.button_owncloud_option_ok);
        button_ok.setOnClickListener(this);

        Button button_cancel = (Button) findViewById(R.id.button_owncloud_option_cancel);
        button_cancel.setOnClickListener(this);

        field_login = (EditText) findViewById(R.id.field_owncloud_login);
        field_base_url = (EditText) findViewById(R.id.field_owncloud_base_url);
        field_password = (EditText) findViewById(R.id.field_owncloud_password);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_owncloud_option_ok: {

                String login = field_login.getText().toString();
                String base_url = field_base_url.getText().toString();
                String password = field_password.getText().toString();
                // If any field is empty, the dialog stays open and nothing is stored or sent.
                if (!login.equals("") && !base_url.equals("") && !password.equals("")) {
                    // Values go in as bound arguments, so quotes in a password or URL do not
                    // change the statement. The row is written before signIn is called.
                    cloudManager.ocDB.execSQL("INSERT INTO credentials (url, login, password) VALUES(?, ?, ?)",
                            new String[]{base_url, login, password});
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
