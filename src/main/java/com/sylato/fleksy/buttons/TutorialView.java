package com.sylato.fleksy.buttons;

import com.sylato.fleksy.utils.TutorialCallbacks;

/**
 * The keyboard side of the legacy tutorial: holds the tutorial's step logic while it runs.
 */
public final class TutorialView {
    private static TutorialCallbacks listener;

    public static void setListener(TutorialCallbacks callbacks) {
        listener = callbacks;
    }
}
