package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 MapBuilder (obfuscated, not served).
 */
public class aq {
    private final Map<String, String> map = new HashMap<>();

    /** set(key, value). */
    public aq a(String key, String value) {
        map.put(key, value);
        return this;
    }

    /** build(). */
    public Map<String, String> a() {
        return new HashMap<>(map);
    }
}
