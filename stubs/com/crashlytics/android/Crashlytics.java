package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Crashlytics kit (crash reporting service, not served): log lines go to
 * logcat and keys are kept in memory; nothing is sent anywhere.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, String> keys = new HashMap<>();
    private static final Crashlytics instance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    public static void start(android.content.Context context) {
        Log.d(TAG, "started for " + context.getPackageName());
    }

    public static synchronized void setString(String key, String value) {
        keys.put(key, value);
    }
}
