package com.sylato.fleksy.utils;

/**
 * Told when the legacy tutorial screen shows and closes.
 */
public interface TutorialCallback {
    void onTutorialShown();

    void onTutorialClosed(boolean closed);
}
