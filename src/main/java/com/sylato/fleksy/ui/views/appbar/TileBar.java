/*
 * Draws the keyboard's keys as a row of equal-width animated tiles and handles touches on them.
 * refresh keeps one KeyAnimator per KeyInfo from keyboard.getKeys(), updates their icons and
 * labels, then lays them out and redraws. onSizeChanged repeats the layout, and onDraw paints each
 * tile in the theme's letter color. A touch-down hit-tests the tiles, marks the tile it hits and
 * hides the bar. Release, cancel or onItemPressed then calls pressKey on that tile, and an
 * unhandled release also shows its icon text as a message.
 */
package com.sylato.fleksy.ui.views.appbar;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.controller.extensionbar.ExtensionBar.Refreshable;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.KeyAnimator;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

import java.util.ArrayList;
import java.util.Iterator;

public final class TileBar extends ExtensionBar implements Refreshable {
    /**
     * The tile hit by the latest ACTION_DOWN, or null when the touch missed them all; it is kept
     * until the next down.
     */
    private KeyAnimator selectedTile;
    private final ArrayList<KeyAnimator> tiles = new ArrayList<>();

    public TileBar(Context context, com.sylato.fleksy.controller.extensionbar.ExtensionBar controller, boolean flag, String label) {
        super(context, controller, flag, label);
        refresh();
    }

    @Override
    public final void refresh() {
        KeyAnimator keyAnimator;
        ArrayList<KeyInfo> keys = this.keyboard.getKeys();
        // A change in key count drops every animator so they are rebuilt; with an equal count they
        // are reused and only their icon and label change. For example, 5 tiles and 6 keys gives 6
        // new animators.
        if (keys.size() != this.tiles.size()) {
            this.tiles.clear();
        }
        for (int i = 0; i < keys.size(); i++) {
            if (this.tiles.size() == i) {
                // Below SDK 18 the animator is bound to the keyboard view rather than to this bar.
                keyAnimator = new KeyAnimator(DeviceUtils.isSdkBelow(18) ? this.keyboard.getKeyboardView() : this);
                this.tiles.add(keyAnimator);
                // The crack is hidden only when an animator is created, so reused animators keep
                // their current state.
                this.tiles.get(i).setCrackVisible(false);
            }
            this.tiles.get(i).setIcon(keys.get(i).getLabel(), this.typefaceManager.getTypeface(FontType.FLEKSY), false);
            this.tiles.get(i).setLabel(this.themeManager.getStringValue(R.string.icons_tile), this.typefaceManager.getTypeface(FontType.ICONS_KEYBOARD));
        }
        // Uses the current size; before the first layout the width is 0, giving zero-width tiles
        // until onSizeChanged lays them out again.
        layoutTiles(getWidth(), getHeight());
        invalidate();
    }

    // Splits the width evenly between the tiles.
    private void layoutTiles(int width, int height) {
        // The emptiness guard keeps the division below from dividing by zero.
        if (!this.tiles.isEmpty()) {
            // Integer division, so leftover pixels on the right stay empty; for example, width
            // 1000 and 3 tiles gives 333 each, with the last tile ending at 999.
            width /= this.tiles.size();
            int left = 0;
            Iterator<KeyAnimator> it = this.tiles.iterator();
            while (true) {
                int tileLeft = left;
                if (!it.hasNext()) {
                    return;
                }
                KeyAnimator keyAnimator = it.next();
                keyAnimator.setPopScale((float) FLVars.getMaxFontSize());
                keyAnimator.setShapeBounds((float) tileLeft, 0.0f, (float) (tileLeft + width), (float) height);
                left = tileLeft + width;
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        Iterator<KeyAnimator> it = this.tiles.iterator();
        while (it.hasNext()) {
            KeyAnimator keyAnimator = it.next();
            // The color is reapplied on each draw, so a theme change shows without a refresh.
            keyAnimator.setColor(this.themeManager.getColor(R.string.colors_letters));
            keyAnimator.drawShapes(canvas);
        }
    }

    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutTiles(width, height);
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            // Action codes: 0 is ACTION_DOWN, 1 is ACTION_UP, 3 is ACTION_CANCEL.
            case 0:
                this.selectedTile = null;
                for (KeyAnimator keyAnimator : this.tiles) {
                    if (keyAnimator.hitTest(motionEvent.getX(), motionEvent.getY())) {
                        this.selectedTile = keyAnimator;
                        break;
                    }
                }
                if (this.selectedTile != null) {
                    this.selectedTile.onTileSelected(this.themeManager, R.string.colors_tile);
                    this.keyboard.hideBar();
                    break;
                }
                break;
            case 1:
                if (this.selectedTile != null) {
                    // pressKey runs on every release of a selected tile, but the message shows
                    // only when the base class has not handled the press.
                    this.selectedTile.pressKey();
                    if (!isPressHandled()) {
                        this.keyboard.showMessage(this.selectedTile.getIconText());
                        break;
                    }
                }
                break;
            case 3:
                if (this.selectedTile != null) {
                    this.selectedTile.pressKey();
                    break;
                }
                break;
            default:
                break;
        }
        return super.onTouch(view, motionEvent);
    }

    @Override
    protected final void onItemPressed(View view) {
        super.onItemPressed(view);
        if (this.selectedTile != null) {
            this.selectedTile.pressKey();
        }
    }
}
