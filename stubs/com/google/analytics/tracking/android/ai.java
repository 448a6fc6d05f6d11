package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 usage counter (obfuscated GAUsage, not served): remembers
 * the last call marked.
 */
public class ai {
    private static final ai instance = new ai();
    private aj last;

    /** getInstance. */
    public static ai a() {
        return instance;
    }

    /** setUsage. */
    public synchronized void a(aj usage) {
        last = usage;
    }
}
