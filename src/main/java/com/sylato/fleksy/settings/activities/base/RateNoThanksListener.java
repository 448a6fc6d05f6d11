/*
 * Handles the no thanks button of the rate dialog: onClick cancels the dialog, clears the love
 * dialog's can-show flag through the owner so that check stops passing, and logs a rate-dialog
 * click labelled no thanks.
 */
package com.sylato.fleksy.settings.activities.base;

import android.content.Context;
import android.content.DialogInterface;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class RateNoThanksListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    /**
     * Application context used both for the preference write and for analytics.
     */
    private Context context;

    RateNoThanksListener(final FeedbackBaseActivity owner, final Context context) {
        this.owner = owner;
        this.context = context;

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        owner.disableLoveDialog(context);

        EventTracker.getInstance(context).trackEventWithIntProperty(
                R.string.analytics_event_rate_dialog, R.string.analytics_event_prop_clicked,
                R.string.analytics_event_prop_label_no_thanks);
    }
}
