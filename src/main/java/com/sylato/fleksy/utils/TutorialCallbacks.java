package com.sylato.fleksy.utils;

/**
 * The step logic of the legacy tutorial screen: what a touch and the window focus do, and whether
 * the award may be shared yet.
 */
public abstract class TutorialCallbacks {
    public boolean canShare = false;

    public abstract void onScreenTouched();

    public abstract void onWindowFocused();
}
