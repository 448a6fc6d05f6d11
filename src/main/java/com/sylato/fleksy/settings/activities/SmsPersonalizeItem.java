/*
 * A personalization settings row for text messages. The constructor hands the superclass a fixed
 * title, preference key, color and icon, and keeps the owning activity. Selecting the row starts
 * SMSIntentService, which runs apart from the settings screen.
 */
package com.sylato.fleksy.settings.activities;

import android.app.Activity;
import android.content.Intent;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.dialog.SettingRowView;
import com.sylato.fleksy.personalization.sources.SMSIntentService;

final class SmsPersonalizeItem extends SettingRowView {

	private PersonalizeActivity activity;

	SmsPersonalizeItem(PersonalizeActivity a, Activity context, int enabledColor, int defaultColor, int paddingPixels, boolean selectable, boolean reverseAppearanceCheck, int backgroundSelectorResource, int layoutResource) {
		super(context, R.string.sms_preference_title, R.string.personalization_prefs_sms_key, false, true, R.color.black_personalization, R.string.icon_personalization_sms);
		this.activity = a;
	}

	@Override
	public final void onSelected() {
		// The intent is built against the stored PersonalizeActivity, which also starts the
		// service.
		Intent launchIntent = new Intent(activity, SMSIntentService.class);
		activity.startService(launchIntent);
	}
}
