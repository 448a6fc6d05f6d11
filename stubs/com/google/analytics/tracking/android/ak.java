package com.google.analytics.tracking.android;

import android.app.Application;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics v3 (obfuscated GoogleAnalytics, not served): hands out one tracker
 * per tracking id; the first one is the default tracker.
 */
public class ak {
    private static ak instance;
    private final Map<String, ay> trackers = new HashMap<>();
    private ay defaultTracker;

    /** GoogleAnalytics.getInstance. */
    public static synchronized ak a(Application application) {
        if (instance == null) {
            instance = new ak();
        }
        return instance;
    }

    /** getTracker(trackingId). */
    public synchronized ay a(String trackingId) {
        ay tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new ay(trackingId);
            trackers.put(trackingId, tracker);
            if (defaultTracker == null) {
                defaultTracker = tracker;
            }
        }
        return tracker;
    }

    /** getDefaultTracker. */
    public synchronized ay c() {
        return defaultTracker != null ? defaultTracker : a("default");
    }
}
