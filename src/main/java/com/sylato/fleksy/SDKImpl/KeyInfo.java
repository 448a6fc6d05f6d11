/*
 * Wraps an FLKey with touch state by copying all of its fields and computing a bounding rectangle
 * centred on the key's x,y. It also keeps a display label that can be replaced, a touch id, a
 * selection flag and links to neighbouring keys, which callers set.
 */
package com.sylato.fleksy.SDKImpl;

import android.graphics.RectF;

import com.sylato.fleksy.api.FLKey;

public final class KeyInfo extends FLKey {

    private final RectF bounds = new RectF();
    /**
     * Starts at -1 and changes only through setTouchId.
     */
    private int touchId = -1;
    private boolean selected = false;
    private String label;

    /**
     * Both links stay null until callers set them; nothing in this class follows them.
     */
    private KeyInfo prevKey;
    private KeyInfo nextKey;

    public KeyInfo(final FLKey other) {
        super(other.labels, other.x, other.y, other.weight, other.buttonType, other.id, other.width, other.height,
                other.isTransparent, other.keyboardID);

        // Bounds are centred on (x, y): a key at x=100 with width 40 spans 80 to 120 horizontally.
        bounds.set(x - width / 2.0F, y - height / 2.0F, x + width / 2.0F, y + height / 2.0F);
        // labels must hold at least one entry. The first becomes the initial label, and setLabel
        // can change it later without changing labels.
        label = labels[0];
    }

    public final int getTouchId() {
        return touchId;
    }

    public final void setTouchId(int touchId) {
        this.touchId = touchId;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isInteractive() {
        // False for button type 1 and for transparent keys on keyboard 13. Every other key counts
        // as interactive.
        return buttonType != 1 && !(isTransparent && keyboardID == 13);
    }

    public final int getKeyboardId() {
        return keyboardID;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final RectF getBounds() {
        return bounds;
    }

    public final KeyInfo getPrevKey() {
        return prevKey;
    }

    public final void setPrevKey(KeyInfo prevKey) {
        this.prevKey = prevKey;
    }

    public final KeyInfo getNextKey() {
        return nextKey;
    }

    public final void setNextKey(KeyInfo nextKey) {
        this.nextKey = nextKey;
    }


}
