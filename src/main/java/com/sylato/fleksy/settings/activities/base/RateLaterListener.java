/*
 * Handles the maybe later button of the rate dialog: onClick cancels the dialog, re-enables the
 * love dialog through the owning activity so it can be offered again, and logs a rate-dialog click
 * labelled maybe later.
 */
package com.sylato.fleksy.settings.activities.base;

import android.content.Context;
import android.content.DialogInterface;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class RateLaterListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    /**
     * Application context used both for the preference write and for analytics.
     */
    private Context context;

    RateLaterListener(final FeedbackBaseActivity owner, final Context context) {
        this.owner = owner;
        this.context = context;

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        owner.enableLoveDialog(context);

        EventTracker.getInstance(context).trackEventWithIntProperty(
                R.string.analytics_event_rate_dialog, R.string.analytics_event_prop_clicked,
                R.string.analytics_event_prop_label_maybe_later);
    }
}
