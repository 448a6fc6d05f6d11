/*
 * Handles the yes answer of the love dialog: onClick cancels it, loads the rate_us_msg_paid
 * message from the owner's resources, opens the rate dialog with that text on activity, and logs a
 * loves event.
 */
package com.sylato.fleksy.settings.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class LoveYesListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    private Activity activity;
    private Context context;

    LoveYesListener(final FeedbackBaseActivity owner, final Activity activity, final Context context) {
        this.owner = owner;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        // The message is chosen here, since showRateDialog shows whatever text it is given.
        final String text = owner.getString(R.string.rate_us_msg_paid);

        owner.showRateDialog(activity, text);

        EventTracker.getInstance(context).trackEvent(R.string.analytics_event_loves_fleksy);
    }
}
