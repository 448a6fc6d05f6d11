package com.sylato.fleksy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preference file. Writes between beginBatch and endBatch share one editor and are
 * committed together at endBatch; any other write is committed at once.
 */
public final class PreferenceStore {
    private final SharedPreferences prefs;
    private SharedPreferences.Editor batch;

    public PreferenceStore(String name, Context context) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public final synchronized void beginBatch() {
        if (batch == null) {
            batch = prefs.edit();
        }
    }

    public final synchronized void endBatch() {
        if (batch != null) {
            batch.commit();
            batch = null;
        }
    }

    private SharedPreferences.Editor editor() {
        return batch != null ? batch : prefs.edit();
    }

    private void done(SharedPreferences.Editor editor) {
        if (editor != batch) {
            editor.commit();
        }
    }

    public final synchronized void putString(String key, String value) {
        SharedPreferences.Editor editor = editor();
        done(editor.putString(key, value));
    }

    public final synchronized String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public final synchronized void putInt(String key, int value) {
        SharedPreferences.Editor editor = editor();
        done(editor.putInt(key, value));
    }

    public final synchronized int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public final synchronized void putFloat(String key, float value) {
        SharedPreferences.Editor editor = editor();
        done(editor.putFloat(key, value));
    }

    public final synchronized float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    public final synchronized void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = editor();
        done(editor.putBoolean(key, value));
    }

    public final synchronized boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public final synchronized void putLong(String key, long value) {
        SharedPreferences.Editor editor = editor();
        done(editor.putLong(key, value));
    }

    public final synchronized long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public final synchronized void remove(String key) {
        SharedPreferences.Editor editor = editor();
        done(editor.remove(key));
    }

    public final synchronized boolean hasKey(String key) {
        return prefs.contains(key);
    }
}
