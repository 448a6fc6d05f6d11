/*
 * Click handler for the OK button of the enable-keyboard dialog: it cancels the dialog, then asks
 * the owning activity to open the system input method settings from the stored activity.
 */
package com.sylato.fleksy.settings.activities.base;

import android.app.Activity;
import android.content.DialogInterface;

final class EnableKeyboardListener implements DialogInterface.OnClickListener {
    private Activity activity;
    private FeedbackBaseActivity owner;

    EnableKeyboardListener(final FeedbackBaseActivity owner, final Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        owner.openInputSettings(activity);
    }
}
