/*
 * Supplies RadioSettingsActivity with the resource ids for the magic button setting: its
 * preference key, its default value, the array of stored option values and the array of option
 * labels shown to the user.
 */
package com.sylato.fleksy.settings.activities.radio;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.RadioSettingsActivity;

public class RadioMagicButtonActivity extends RadioSettingsActivity {

	@Override
	protected final int getPreferenceKey() {
		return R.string.magicButton_key;
	}

	@Override
	protected final int getDefaultValueResId() {
		return R.string.magic_default;
	}

	@Override
	protected final int getOptionsResId() {
		return R.array.magic_vals;
	}

	@Override
	protected final int getOptionNamesResId() {
		return R.array.magic_settings;
	}
}
