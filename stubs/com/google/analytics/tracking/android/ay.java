package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 Tracker (obfuscated, not served): keeps the set fields and
 * writes each sent hit, merged with them, to the log under the tag "GAv3"; nothing leaves the
 * device.
 */
public class ay {
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<>();

    ay(String trackingId) {
        this.trackingId = trackingId;
    }

    /** set(key, value); a null value clears the field. */
    public synchronized void a(String key, String value) {
        if (value == null) {
            fields.remove(key);
        } else {
            fields.put(key, value);
        }
    }

    /** send(hit). */
    public synchronized void a(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(fields);
        for (Map.Entry<String, String> entry : hit.entrySet()) {
            if (entry.getValue() != null) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        Log.i("GAv3", trackingId + " " + merged);
    }
}
