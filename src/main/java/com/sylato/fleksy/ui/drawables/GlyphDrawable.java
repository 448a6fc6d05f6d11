/*
 * Draws a string in a given typeface and keeps an integer selection state, for which
 * getCachedColor reports true only while that state is zero.
 */
package com.sylato.fleksy.ui.drawables;

import android.graphics.Typeface;

public final class GlyphDrawable extends TextDrawable {
    private int selectedState = 0;
    private int keyCode;

    private GlyphDrawable(int keyCode, String str, Typeface tf) {
        setText(str);
        setTypeface(tf);
    }

    private void setCachedColor(int code) {
        selectedState = code;
    }

    private boolean getCachedColor() {
        return selectedState == 0;
    }
}
