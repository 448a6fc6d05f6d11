package com.sylato.fleksy.utils;

import android.util.DisplayMetrics;

/**
 * Layout state shared by the screens: compact mode, orientation, and the screen density that
 * scaled paddings are measured against.
 */
public final class KeyboardSettings {
    public static boolean isCompact = false;
    public static boolean isLandscape = false;
    public static int baseScale = DisplayMetrics.DENSITY_DEFAULT;
}
