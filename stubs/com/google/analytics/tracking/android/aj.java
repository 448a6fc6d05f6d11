package com.google.analytics.tracking.android;

/**
 * Stand-in for the Google Analytics v3 usage kinds (obfuscated, not served).
 */
public enum aj {
    CONSTRUCT_EVENT,
    CONSTRUCT_TRANSACTION,
    CONSTRUCT_ITEM,
    CONSTRUCT_APP_VIEW
}
