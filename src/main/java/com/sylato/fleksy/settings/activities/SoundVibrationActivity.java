/*
 * Shows the sound and vibration settings: three rows with a slider and a toggle (typing sound, key
 * vibration, spacebar vibration) and a checkbox row for voice feedback. Each row is tagged with a
 * SoundPreference holding its preference keys and the numbers used to map between the stored value
 * and the slider. When a row changes, onSettingChanged reads the tag back, writes the boolean and
 * the int under its keys, and refreshes the keyboard.
 */
package com.sylato.fleksy.settings.activities;

import android.os.Bundle;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.SectionListActivity;
import com.sylato.fleksy.settings.options.SettingsSection;
import com.sylato.fleksy.utils.MathUtils;

public class SoundVibrationActivity extends SectionListActivity {

	/**
	 * Reads one row's stored values using the activity's preferences, and carries the keys and
	 * numbers that onSettingChanged needs to save changes.
	 */
	private class	SoundPreference {
		int defaultValue;
		String intKey;
		int minValue;
		/**
		 * Used only as the stored int's default when nothing is saved yet; for the sound row that
		 * is 35.
		 */
		private int	maxValue;
		String boolKey;
		/**
		 * Captures the enclosing activity for reading its preferences and strings.
		 */
		private SoundVibrationActivity owner = SoundVibrationActivity.this;
		private boolean boolDefault;

		public	boolean	readBoolean(){
			return(owner.preferences.getBoolean(
				boolKey,
				boolDefault
			));
		}

		public	int	readInt(){
			// The stored value, or maxValue when absent, goes through MathUtils.percentOf with
			// defaultValue and minValue, the same pair that interpolate uses when saving.
			int	preVal = owner.preferences.getInt(intKey, maxValue);

			// preVal is the actual value saved in prefs.
			return(MathUtils.percentOf(
				(float)preVal, (float)defaultValue, (float)minValue
			));
		}

		public	SoundPreference(
			int aBoolKey, boolean aBoolDef, int wIntKey,
			int aDefVal, int aMin, int aMax
		){
			// Sets the boolean key through the two-argument constructor, then fills in the int key
			// and its numbers.
			this(aBoolKey, true);

			intKey = owner.getString(wIntKey);
			defaultValue = aDefVal;
			minValue = aMin;
			maxValue = aMax;
		}

		/**
		 * The int key stays null for rows built this way, so onSettingChanged never writes a
		 * slider value for them.
		 */
		public	SoundPreference( int aBoolKey, boolean aDefault ){
			boolKey = owner.getString(aBoolKey);
			boolDefault = aDefault;
		}
	}

	@Override
	public final int getLayoutResId() {
		return R.layout.activity_sections_input_layout;
	}

	@Override
	protected final boolean hasToolbar() {
		return true;
	}

	@Override
	public final boolean isLoaded() {
		markDialogDismissed();
		return !showSetupDialogIfNeeded();
	}

	@Override
	public final void onSettingChanged(SettingsSection section) {
		// Every row added in onCreate has a SoundPreference tag, so this cast holds for this
		// screen's rows.
		SoundPreference	tag = (SoundPreference) section.getRootView().getTag();

		if ( section.hasCheckBox() ){
			// The boolean write is skipped when the tag has no boolean key.
			if ( tag.boolKey != null ){
				preferences.edit().putBoolean(tag.boolKey, section.isChecked()).commit();
				refreshKeyboard(false);
			}
		}

		// The checkbox and slider checks are separate, so one change event can write both values.
		if ( section.hasSlider() ){
			if ( tag.intKey != null ){
				// Maps the slider progress back to a stored int using the row's defaultValue and
				// minValue, the two numbers readInt uses.
				int value = (int)MathUtils.interpolate(
					section.getProgress(),
					tag.defaultValue, tag.minValue
				);
				preferences.edit().putInt(tag.intKey, value).commit();
				// Each saved change refreshes the keyboard so the new value takes effect.
				refreshKeyboard(false);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		{
			// Sound row: 70 and 0 are the mapping pair, and 35 is the stored default when no value
			// is saved.
			SoundPreference	soundPref = new SoundPreference(
				R.string.soundBox_key, true,
				R.string.soundInt_key, 70, 0, 35
			);

			addSection(createSliderSection(getString(R.string.typingSounds),
				createIconItem(R.string.icon_settings_volume),
				soundPref.readBoolean(), soundPref.readInt()
			).setTag(soundPref));
			addDivider();

			// Key vibration: 40 and 0 are the mapping pair, and 6 is the stored default; the
			// spacebar row below uses the same numbers.
			SoundPreference	vibratePref = new SoundPreference(
				R.string.vibrateKeysBox_key, true,
				R.string.vibrateKeysInt_key, 40, 0, 6
			);

			addSection(createSliderSection(getString(R.string.keypressVib),
				createIconItem(R.string.icon_settings_vibration_keys),
				vibratePref.readBoolean(), vibratePref.readInt()
			).setTag(vibratePref));
			addDivider();

			SoundPreference	spacebarPref = new SoundPreference(
				R.string.vibrateBtnsBox_key, true,
				R.string.vibrateBtnsInt_key, 40, 0, 6
			);

			addSection(createSliderSection(getString(R.string.spacebarVib),
				createIconItem(R.string.icon_settings_vibration_btns),
				spacebarPref.readBoolean(), spacebarPref.readInt()
			).setTag(spacebarPref));
			addDivider();

			// Voice feedback has only a boolean, off by default, and is shown as a plain checkbox
			// row.
			SoundPreference	voicePref = new SoundPreference(
				R.string.voiceBox_key, false
			);

			addSection(createCheckSection(getString(R.string.voiceFeedback),
				voicePref.readBoolean()
			).setTag(voicePref));
		}
	}
}
