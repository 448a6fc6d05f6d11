/*
 * Handles the rate button of the rate dialog: onClick cancels it, opens a store page, turns off
 * the love dialog through the owner, and logs a rate-dialog click labelled rate.
 */
package com.sylato.fleksy.settings.activities.base;

import android.content.Context;
import android.content.DialogInterface;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class RateFleksyListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    private Context context;

    RateFleksyListener(final FeedbackBaseActivity owner, final Context context) {
        this.owner = owner;
        this.context = context;

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();

        // When DeviceUtils reports the input method installed, the keyboard's own store page
        // opens; otherwise the store page for the device is opened instead.
        if (DeviceUtils.isInputMethodInstalled(context)) {
            FleksyUtils.openKeyboardStore(context, "");
        } else {
            FleksyUtils.openStoreForDevice(context, "");
        }

        // Disabling happens after either store call, so the love dialog stops being offered once
        // the user has chosen to rate.
        owner.disableLoveDialog(context);

        EventTracker.getInstance(context).trackEventWithIntProperty(
                R.string.analytics_event_rate_dialog, R.string.analytics_event_prop_clicked,
                R.string.analytics_event_prop_label_rate_fleksy);
    }
}
