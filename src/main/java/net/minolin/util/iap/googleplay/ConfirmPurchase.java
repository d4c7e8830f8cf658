/*
 * Confirmation dialog for a purchase with yes, no and buy-all buttons, each forwarding its click
 * to a listener supplied by the host.
 */
package net.minolin.util.iap.googleplay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import net.minolin.aziz.R;

public class ConfirmPurchase extends DialogFragment {

    public interface OnPurchaseListener{
        void positiveClick();
        void negativeClick();
        void buyallClick();
    }

    /**
     * Must be set through setListener before any button is clicked; every button calls into it
     * without a null check.
     */
    OnPurchaseListener parent;

    public void setListener(OnPurchaseListener parent){
        this.parent=parent;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Button texts come from string resources; each lambda ignores the dialog and button id
        // and calls only the matching listener method.
        builder.setMessage(getActivity().getString(R.string.confirmpurchase))
                .setPositiveButton(getActivity().getString(R.string.yes), (dialog, id) -> parent.positiveClick())
                .setNegativeButton(getActivity().getString(R.string.no), (dialog, id) -> parent.negativeClick())
                .setNeutralButton(getActivity().getString(R.string.buyall), (dialog, id) -> parent.buyallClick());
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
