package com.sylato.fleksy.settings.rows;

import android.content.Context;
import android.widget.ImageButton;

/**
 * An image button whose background switches to the given resource while pressed and back to
 * transparent otherwise, re-decided on every drawable state change.
 */
public final class HighlightButton extends ImageButton {

    private int pressedBackground;

    public HighlightButton(final Context context, final int pressedBkg) {
        super(context);
        pressedBackground = pressedBkg;
    }

    @Override
    protected final void drawableStateChanged() {
        // The background is swapped before calling super, so the new background also receives the
        // updated drawable state.
        if (isPressed()) {
            setBackgroundResource(pressedBackground);
        } else {
            setBackgroundResource(android.R.color.transparent);
        }

        super.drawableStateChanged();
    }

    private void setPressedBackground(final int background) {
        pressedBackground = background;
    }
}
