package com.sylato.fleksy.utils.abtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * The A/B test groups of this install. Each group is drawn once, at random, and kept in the
 * default preferences, so the install stays in it.
 */
public final class AbTestManager {
    private static final String CLOUD_STATE_KEY = "ab_test_cloud_state";
    private static final String DEFAULT_CASE_KEY = "ab_test_default_case";
    private static AbTestManager instance;
    private final SharedPreferences prefs;
    private final Random random = new Random();

    private AbTestManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized AbTestManager getInstance(Context context) {
        if (instance == null) {
            instance = new AbTestManager(context);
        }
        return instance;
    }

    /**
     * "1C": the onboarding asks for a cloud sign-in; "1A": it does not.
     */
    public String getCloudState() {
        if (!prefs.contains(CLOUD_STATE_KEY)) {
            prefs.edit().putString(CLOUD_STATE_KEY, random.nextBoolean() ? "1C" : "1A").apply();
        }
        return prefs.getString(CLOUD_STATE_KEY, "1A");
    }

    /**
     * The default of the automatic-case setting for this install.
     */
    public boolean getDefaultCase() {
        if (!prefs.contains(DEFAULT_CASE_KEY)) {
            prefs.edit().putBoolean(DEFAULT_CASE_KEY, random.nextBoolean()).apply();
        }
        return prefs.getBoolean(DEFAULT_CASE_KEY, false);
    }
}
