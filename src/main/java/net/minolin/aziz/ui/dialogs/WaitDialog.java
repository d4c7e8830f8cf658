/*
 * Builds a wait popup from an animated layout on a transparent window that a touch outside does
 * not close.
 */
package net.minolin.aziz.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import net.minolin.aziz.R;

/**
 * Dialog with gif animation.
 *
 */
public class WaitDialog extends ExtendedDialog {

    public WaitDialog(Context context) {
        super(context);
        setContentView(R.layout.popup_waitgif2);
        setCanceledOnTouchOutside(false);
        // Any exception while setting the background is printed and ignored, so the dialog is
        // still created.
        try {
            Window window = getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

}
