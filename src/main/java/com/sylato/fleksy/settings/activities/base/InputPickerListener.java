/*
 * Handles OK on the make-default dialog: onClick cancels the dialog and shows the system input
 * method picker through the owner's static helper, which skips a null manager.
 */
package com.sylato.fleksy.settings.activities.base;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class InputPickerListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    private InputMethodManager im;

    InputPickerListener(final FeedbackBaseActivity owner, final InputMethodManager im) {
        this.owner = owner;
        this.im = im;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        FeedbackBaseActivity.showInputPicker(im);
    }
}
