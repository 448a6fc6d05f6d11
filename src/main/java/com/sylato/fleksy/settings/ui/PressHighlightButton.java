/*
 * An image button whose background becomes a solid highlight color while it is pressed and
 * transparent otherwise. The background is reapplied each time its drawable state changes.
 */
package com.sylato.fleksy.settings.ui;

import android.content.Context;
import android.widget.ImageButton;

public final class PressHighlightButton extends ImageButton {

    private int highlightColor = android.R.color.holo_red_light;

    public PressHighlightButton(Context context, int colorResId) {
        super(context);
    }

    @Override
    protected final void drawableStateChanged() {
        if (isPressed()) {
            setBackgroundResource(highlightColor);
        } else {
            setBackgroundResource(android.R.color.transparent);
        }
        super.drawableStateChanged();
    }
}
