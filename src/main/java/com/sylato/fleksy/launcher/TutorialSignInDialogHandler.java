/*
 * Account-picker dialog for FLLauncher2Activity. It logs a "not now" sign-in event when dismissed,
 * and when the picker closes it opens the settings screen or the tutorial and finishes that
 * activity.
 */
package com.sylato.fleksy.launcher;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.dialog.AccountPickerDialog;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.ShareIntents;

final class TutorialSignInDialogHandler extends AccountPickerDialog {
    private FLLauncher2Activity activity;
    private SharedPreferences prefs;

    TutorialSignInDialogHandler(FLLauncher2Activity activity, Activity originalActivity,
                                SharedPreferences prefs) {
        super(originalActivity);
        this.activity = activity;
        this.prefs = prefs;
    }

    @Override
    public final void onDialogDismissed(DialogInterface dialog) {
        // The parent's dismiss handling runs before the event is logged.
        super.onDialogDismissed(dialog);
        EventTracker.getInstance(activity)
                .trackEventWithIntProperty(R.string.analytics_event_sign_in,
                        R.string.analytics_event_prop_action, R.string.analytics_event_prop_label_not_now);
    }

    @Override
    public final void onPickerClosed() {
        Class mainActivity;
		// The tutorial-shown flag, read with a default of false, leads to the settings screen;
		// without it the tutorial opens.
		if (prefs.getBoolean(activity.getString(R.string.showedTutorial_key), false)) {
			mainActivity = MainActivity.class;
		} else {
			mainActivity = TutorActivity.class;
		}

		// Unlike CloudSignInDialogHandler, this handler starts the next screen before finishing
		// the activity.
		activity.startActivity(ShareIntents.createMainActivityIntent(activity, mainActivity));
        activity.finish();
        // launched records the hand-off on the activity.
        activity.launched = true;
    }
}
