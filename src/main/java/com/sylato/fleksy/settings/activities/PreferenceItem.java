/*
 * Wraps one boolean preference key and, optionally, an int value key, and reads both from the
 * SoundVibrationActivity's preferences with fixed defaults.
 */
package com.sylato.fleksy.settings.activities;

import com.sylato.fleksy.utils.MathUtils;

final class PreferenceItem {
    private SoundVibrationActivity activity;
    private boolean defaultEnabled;
    private int defaultValue;
    /**
     * These fields are package-visible so other classes in this package can read the resolved keys
     * and the range.
     */
    String key;
    int minValue;
    String valueKey;
    int maxValue;

    public PreferenceItem(SoundVibrationActivity soundVibrationActivity, int keyResId, boolean defaultEnabled) {
        this.activity = soundVibrationActivity;
        this.key = this.activity.getString(keyResId);
        this.defaultEnabled = defaultEnabled;
    }

    /**
     * Only this form sets valueKey, minValue, maxValue and defaultValue; after the three-argument
     * form they stay null or 0.
     */
    public PreferenceItem(SoundVibrationActivity soundVibrationActivity, int keyResId, boolean defaultEnabled, int valueKeyResId, int minValue, int maxValue, int defaultValue) {
        this(soundVibrationActivity, keyResId, defaultEnabled);
        this.valueKey = this.activity.getString(valueKeyResId);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
    }

    public final boolean isEnabled() {
        return this.activity.preferences.getBoolean(this.key, this.defaultEnabled);
    }

    public final int getValue() {
        // Reads the stored int, or defaultValue when the key is absent. It passes that value with
        // minValue and maxValue, all as floats, to MathUtils.percentOf and returns its int result.
        return MathUtils.percentOf((float) this.activity.preferences.getInt(this.valueKey, this.defaultValue), (float) this.minValue, (float) this.maxValue);
    }
}
