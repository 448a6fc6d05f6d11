/*
 * A personalization settings row for the device's user dictionary. The constructor hands the
 * superclass a fixed title, preference key, color and icon, and keeps the owning activity.
 * Selecting the row starts UserDictionaryIntentService in the background.
 */
package com.sylato.fleksy.settings.activities;

import android.app.Activity;
import android.content.Intent;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.dialog.SettingRowView;
import com.sylato.fleksy.personalization.sources.UserDictionaryIntentService;

final class DictionaryPersonalizeItem extends SettingRowView {

	private PersonalizeActivity activity;

	DictionaryPersonalizeItem(PersonalizeActivity a, Activity context, int enabledColor, int defaultColor, int paddingPixels, boolean selectable, boolean reverseAppearanceCheck, int backgroundSelectorResource, int layoutResource) {
		super(context, R.string.user_dictionary_preference_title, R.string.personalization_prefs_dictionary_key, false, true, R.color.green_personalization, R.string.icon_personalization_device);
		this.activity = a;
	}

	@Override
	public final void onSelected() {
		// The service is launched from the stored PersonalizeActivity, not the constructor's
		// context argument, so both must refer to a live activity.
		Intent launchIntent = new Intent(activity, UserDictionaryIntentService.class);
		activity.startService(launchIntent);
	}
}
