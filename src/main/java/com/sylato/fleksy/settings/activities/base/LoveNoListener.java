/*
 * Handles the no answer of the love dialog: onClick cancels it, has the owner build the feedback
 * dialog on activity, and logs a no-love event through the application context.
 */
package com.sylato.fleksy.settings.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class LoveNoListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    /**
     * Activity the feedback dialog is shown on; showDialog skips it if that activity is no longer
     * alive.
     */
    private Activity activity;
    private Context context;

    LoveNoListener(final FeedbackBaseActivity owner, final Activity activity, final Context context) {
        this.owner = owner;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        owner.showFeedbackDialog(activity);

        EventTracker.getInstance(context).trackEvent(R.string.analytics_event_no_love_fleksy);
    }
}
