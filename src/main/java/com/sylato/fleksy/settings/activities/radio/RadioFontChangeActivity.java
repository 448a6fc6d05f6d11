/*
 * Supplies the four resource ids that RadioSettingsActivity asks its subclasses for: the keyboard
 * font preference key, its default value, the array of stored option values and the array of their
 * display names.
 */
package com.sylato.fleksy.settings.activities.radio;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.RadioSettingsActivity;

public class RadioFontChangeActivity extends RadioSettingsActivity {

	@Override
	protected final int getPreferenceKey() {
		return R.string.keyboardFont_key;
	}

	@Override
	protected final int getDefaultValueResId() {
		return R.string.keyboardFont_default;
	}

	@Override
	protected final int getOptionsResId() {
		return R.array.keyboardFont_vals;
	}
	
	@Override
	protected final int getOptionNamesResId() {
		return R.array.keyboardFont_settings;
	}
}
