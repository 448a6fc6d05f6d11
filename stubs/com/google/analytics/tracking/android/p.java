package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 Fields helper (obfuscated, not served).
 */
public class p {
    /** customDimension / customMetric: the field name followed by its index, e.g. "&cd1". */
    public static String a(String field, int index) {
        return field + index;
    }
}
