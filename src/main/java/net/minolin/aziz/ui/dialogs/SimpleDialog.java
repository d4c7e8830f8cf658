package net.minolin.aziz.ui.dialogs;

import android.content.Context;

/**
 * Just an empty dialog, nothing fancy
 *
 */
public class SimpleDialog extends ExtendedDialog {


    /**
     * Sets no content view of its own.
     */
    public SimpleDialog(Context context) {
        super(context);

    }

}
