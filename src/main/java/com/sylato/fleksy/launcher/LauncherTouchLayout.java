/*
 * Root layout of the launcher that turns a tap anywhere on it into the launcher's current action,
 * darkening its background while pressed. It reads the launcher's prefs, appContext, launchState
 * and inputMethodManager fields directly.
 */
package com.sylato.fleksy.launcher;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

final class LauncherTouchLayout extends LinearLayout {
    private FLLauncherActivity launcher;

    LauncherTouchLayout(FLLauncherActivity launcher, Context context) {
        super(context);
        this.launcher = launcher;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        // While the myFleksy preference is true, touches get the default layout handling and no
        // action fires. dismissIntro sets it to false.
        if (launcher.prefs.getBoolean(launcher.getString(R.string.myFleksy), false)) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setBackgroundColor(launcher.appContext.getResources().getColor(R.color.flwhite_dark));
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Release restores the background and acts on launchState: 1 opens the input-method
            // settings, 2 shows the input-method picker, and any other value does nothing.
            case MotionEvent.ACTION_UP:
                setBackgroundColor(launcher.appContext.getResources().getColor(R.color.flwhite));
                switch (launcher.launchState) {
                    case 1:
                        EventTracker.getInstance(launcher.appContext)
                                .trackEvent(R.string.analytics_event_tapped_add_fleksy);
                        FLLauncherActivity.openInputMethodSettings(launcher);
                        break;
                    case 2:
                        EventTracker.getInstance(launcher.appContext)
                                .trackEvent(R.string.analytics_event_tapped_select_fleksy);
                        FLLauncherActivity.showInputMethodPicker(launcher.inputMethodManager);
                        break;
                }
                break;
            // A cancelled gesture only restores the background and fires no action.
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(launcher.appContext.getResources().getColor(R.color.flwhite));
                break;
            default:
                break;
        }
        // Consuming every event, ACTION_DOWN included, is what lets the layout receive the later
        // ACTION_UP.
        return true;
    }
}
