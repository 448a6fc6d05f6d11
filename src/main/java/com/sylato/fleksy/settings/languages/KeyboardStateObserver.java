/*
 * Reacts to content change callbacks by checking the input method state. The first time the
 * keyboard is enabled but not yet the default, it brings LauncherActivity to the front and records
 * an added event. The first time the keyboard is the default, it records a switched event. Each
 * event fires at most once per observer instance, and callbacks marked as self changes are
 * ignored.
 */
package com.sylato.fleksy.settings.languages;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.launcher.LauncherActivity;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

public final class KeyboardStateObserver extends ContentObserver {
	
	private Context context;
	/**
	 * Per-instance guards, so a new observer can report both events again.
	 */
	private boolean addedNotified = false;
	private boolean switchedNotified = false;
	
	public KeyboardStateObserver(Handler handler, Context context) {
		super(handler);
		this.context = context;
	}

    @Override
    public final boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }
    
    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        
        // Track the keyboard being enabled or selected, once each
        if (DeviceUtils.isInputMethodEnabled(context) && !selfChange && !DeviceUtils.isDefaultInputMethod(context) && !addedNotified) {
        	launchLauncher();
        	EventTracker.getInstance(context).trackEvent(R.string.analytics_event_added_fleksy);
        	addedNotified = true;
        } else if (!selfChange && DeviceUtils.isDefaultInputMethod(context) && !switchedNotified) {
        	EventTracker.getInstance(context).trackEvent(R.string.analytics_event_switched_to_fleksy);
        	switchedNotified = true;
        }
    }
       
    private void launchLauncher() {
    	Intent i = new Intent(context, LauncherActivity.class);
    	// If LauncherActivity is already in the task, the activities above it are cleared so it
    	// returns to the top instead of being stacked again.
    	i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	context.startActivity(i);
    }
}
