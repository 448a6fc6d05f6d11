package com.crashlytics.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics kit (crash reporting service, not served): log lines go to
 * logcat and keys are kept in memory; nothing is sent anywhere.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new HashMap<>();

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
