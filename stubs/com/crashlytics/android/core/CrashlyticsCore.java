package com.crashlytics.android.core;

import android.util.Log;

/**
 * Stand-in for the Crashlytics core kit (crash reporting service, not served): user data and
 * exceptions go to logcat; nothing is sent anywhere.
 */
public class CrashlyticsCore {

    private static final String TAG = "CrashlyticsCore";

    public void setUserName(String name) {
        Log.d(TAG, "user name " + name);
    }

    public void setUserEmail(String email) {
        Log.d(TAG, "user email " + email);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
