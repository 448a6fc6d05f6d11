package com.sylato.fleksy.settings.activities;

import com.sylato.fleksy.utils.MathUtils;

/**
 * Reads one sound or vibration setting: an on/off flag under key and, for items built with the
 * longer constructor, a value under valueKey.
 */
final class PreferenceItem {
    private SoundVibrationActivity activity;
    private boolean defaultEnabled;
    private int defaultValue;
    String key;
    int minValue;
    String valueKey;
    int maxValue;

    public PreferenceItem(SoundVibrationActivity soundVibrationActivity, int i, boolean z) {
        this.activity = soundVibrationActivity;
        this.key = this.activity.getString(i);
        this.defaultEnabled = z;
    }

    public PreferenceItem(SoundVibrationActivity soundVibrationActivity, int i, boolean z, int i2, int i3, int i4, int i5) {
        this(soundVibrationActivity, i, z);
        this.valueKey = this.activity.getString(i2);
        this.minValue = i3;
        this.maxValue = i4;
        this.defaultValue = i5;
    }

    public final boolean isEnabled() {
        // Falls back to the default given at construction when the flag was never stored.
        return this.activity.preferences.getBoolean(this.key, this.defaultEnabled);
    }

    public final int getValue() {
        // The stored int, or defaultValue if none is stored, goes through MathUtils.percentOf with
        // minValue and maxValue.
        return MathUtils.percentOf((float) this.activity.preferences.getInt(this.valueKey, this.defaultValue), (float) this.minValue, (float) this.maxValue);
    }
}
