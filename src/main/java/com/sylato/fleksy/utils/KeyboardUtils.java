package com.sylato.fleksy.utils;

import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.IOException;

/**
 * Size helpers for screens laid out in code, and the folder shared images are written to.
 */
public final class KeyboardUtils {

    /**
     * Text and icons are drawn half as large again on tablets.
     */
    public static float scaleForTablet(boolean isTablet, float size) {
        return isTablet ? size * 1.5f : size;
    }

    /**
     * Sets the padding in dp, converted to pixels for the given screen density (dpi).
     */
    public static void setScaledPadding(int densityDpi, View view, int left, int top, int right, int bottom) {
        float scale = (float) densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        view.setPadding((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
    }

    /**
     * Creates the folder, with a .nomedia file so media scanners leave its images alone.
     */
    public static void prepareDirectory(File directory) {
        directory.mkdirs();
        File noMedia = new File(directory, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean isBelowApi(int api) {
        return DeviceUtils.isSdkBelow(api);
    }
}
