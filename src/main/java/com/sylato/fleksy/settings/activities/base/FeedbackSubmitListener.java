/*
 * Handles the submit button of the feedback dialog: onClick cancels the dialog, opens the feedback
 * portal through the owner's openUserVoice, and logs a feedback-dialog click labelled submit; the
 * love dialog flags stay unchanged.
 */
package com.sylato.fleksy.settings.activities.base;

import android.content.Context;
import android.content.DialogInterface;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class FeedbackSubmitListener implements DialogInterface.OnClickListener {
    private FeedbackBaseActivity owner;
    /**
     * Context passed to EventTracker, used only for logging.
     */
    private Context context;

    FeedbackSubmitListener(final FeedbackBaseActivity owner, final Context context) {
        this.owner = owner;
        this.context = context;

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
        owner.openUserVoice();

        EventTracker.getInstance(context).trackEventWithIntProperty(
                R.string.analytics_event_feedback_dialog, R.string.analytics_event_prop_clicked,
                R.string.analytics_event_prop_label_submit);
    }
}
