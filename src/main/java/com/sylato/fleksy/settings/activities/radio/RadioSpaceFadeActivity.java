/*
 * Supplies RadioSettingsActivity with the resource ids for the fading icons setting: its
 * preference key, its default value, the array of stored option values and the array of labels
 * that go with them.
 */
package com.sylato.fleksy.settings.activities.radio;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.RadioSettingsActivity;

public class RadioSpaceFadeActivity extends RadioSettingsActivity {

	@Override
	protected final int getPreferenceKey() {
		return R.string.fadingIcons_key;
	}

	@Override
	protected final int getDefaultValueResId() {
		return R.string.fadingIcons_default;
	}

	@Override
	protected final int getOptionsResId() {
		return R.array.fadingIcons_vals;
	}

	@Override
	protected final int getOptionNamesResId() {
		return R.array.fadingIcons_settings;
	}
}
