/*
 * Draws a pool of 50 key controllers and four icon drawables over the keyboard, all shifted
 * vertically by a scroll offset. It also forwards per-key events from a KeyGrid to the controller
 * showing that key. setKeyPage makes this view the grid's listener, and bindKeys pairs controllers
 * with the grid's key lists by index. Each KeyInfo lookup is a linear search for the controller
 * whose current key equals it; with no match the call does nothing. Below SDK 18 the parent view
 * is also invalidated and used as the target of icon animations.
 */
package com.sylato.fleksy.ui.views.colors;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.Layout;
import android.view.View;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.utils.KeyGrid;
import com.sylato.fleksy.ui.utils.KeyList;
import com.sylato.fleksy.ui.utils.KeyboardKeyController;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

import java.util.ArrayList;
import java.util.Collections;

public final class KeyboardOverlay extends View implements KeyGrid.KeyListener {

    /**
     * This fixed pool is created up front. bindKeys gives lists to the first controllers and
     * unbinds the rest, and list order is also draw order.
     */
    private final ArrayList<KeyboardKeyController> keyViews;
    private final TextDrawable punctuationIcon;
    private final TextDrawable acOffIcon;
    private final TextDrawable emojiIcon;
    private final FontManager fontManager;
    private final TextDrawable micIcon;
    private KeyGrid keyPage;
    private View parentView;
    /**
     * Vertical translation applied to the keys and icons in onDraw.
     */
    private float scrollOffset;

    public KeyboardOverlay(View view, KeyGrid page) {
        super(view.getContext());

        this.keyViews = new ArrayList<KeyboardKeyController>();
        this.punctuationIcon = new TextDrawable();
        this.acOffIcon = new TextDrawable();
        this.emojiIcon = new TextDrawable();
        this.micIcon = new TextDrawable();
        this.parentView = view;
        setWillNotDraw(false);
        this.fontManager = FontManager.getInstance(getContext());
        // The pool size caps how many key lists appear; bindKeys never binds lists past index 49.
        for (int i = 0; i < 50; i++) {
            this.keyViews.add(new KeyboardKeyController(this, view));
        }

        // The three icons align to the opposite edge, and the mic aligns to the normal edge.
        this.punctuationIcon.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        this.acOffIcon.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        this.emojiIcon.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        this.micIcon.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        this.keyPage = page;
    }

    public final void animatePunctuationIcon(float... values) {
        animateIcon(this.punctuationIcon, values);
    }

    public final void animateAcOffIcon(float... values) {
        animateIcon(this.acOffIcon, values);
    }

    public final void animateEmojiIcon(float... values) {
        animateIcon(this.emojiIcon, values);
    }

    public final void animateMicIcon(float... values) {
        animateIcon(this.micIcon, values);
    }

    private void animateIcon(TextDrawable icon, float... values) {
        View view;
        if (values != null) {

            // A positive first value recolors the icon with the theme's letter color before
            // animating; a non-null array needs at least one value.
            if (values[0] > 0) {
                icon.setColor(ThemeManager.getInstance(getContext()).getColor(R.string.colors_letters));
            }

            // Below SDK 18 the parent is passed to animateAlpha instead of this view, matching the
            // extra parent invalidation used elsewhere on those versions.
            if (DeviceUtils.isSdkBelow(18)) {
                view = this.parentView;
            } else {
                view = this;
            }

            icon.animateAlpha(200, view, values);
        }
    }

    public final float getScrollOffset() {
        return this.scrollOffset;
    }

    public final void setScrollOffset(float f) {
        this.scrollOffset = f;
        invalidate();
        if (DeviceUtils.isSdkBelow(18)) {
            this.parentView.invalidate();
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // REPLACE discards any earlier clip. At offset 0 the clip starts FLVars.getMaxRowSize()
        // above the top so content can draw above the view; once scrolled it starts at 0.
        canvas.clipRect((float) getLeft(), this.scrollOffset == 0.0f ? (float) (-FLVars.getMaxRowSize()) : 0.0f, (float) getRight(), (float) getBottom(), Region.Op.REPLACE);
        // Keys and icons both shift by the offset because both are drawn after this translation.
        canvas.translate(0.0f, this.scrollOffset);
        // Pool order is draw order, so later controllers paint over earlier ones, which is the
        // order rotateKeyView adjusts.
        for (int i = 0; i < this.keyViews.size(); i++) {
            if (this.keyViews.get(i).hasKeys()) {
                this.keyViews.get(i).draw(canvas);
            }
        }

        // Icons are drawn after all keys so they sit on top.
        this.acOffIcon.draw(canvas);
        this.punctuationIcon.draw(canvas);
        this.emojiIcon.draw(canvas);
        this.micIcon.draw(canvas);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid hides all its keys after any size change.
        this.keyPage.hideAllKeys();
    }

    public final KeyGrid getKeyPage() {
        return this.keyPage;
    }

    public final boolean hasKeyPage(KeyGrid page) {
        // Uses equals, so a distinct but equal grid counts as the current page.
        return this.keyPage != null && this.keyPage.equals(page);
    }

    public final boolean hasKey(int keyboardId) {
        return this.keyPage != null && this.keyPage.containsKeyboardId(keyboardId);
    }

    public final boolean setKeyPage(int type, KeyGrid keyPage) {
        boolean newPage = false;
        // For the same page, the keys are rebound without reset and false is returned. For a new
        // page, the old grid loses this listener and the new one gains it, then all keys are
        // rebound and true is returned.
        if (hasKeyPage(keyPage)) {
            bindKeys(type, false);
        } else {
            if (this.keyPage != null) {
                this.keyPage.setListener((KeyGrid.KeyListener) null);
            }
            this.keyPage = keyPage;
            this.keyPage.setListener(this);
            bindKeys(type, true);
            newPage = true;
        }
        return newPage;
    }

    public final void bindKeys(int type, boolean reset) {
        // Each key list first selects its entry for the keyboard id type, and the controllers then
        // render that entry.
        for (KeyList list : this.keyPage) {
            list.selectByKeyboardId(type);
        }

        for (int i = 0; i < this.keyViews.size(); i++) {
            KeyboardKeyController view = this.keyViews.get(i);
            // With reset, controller i gets the grid's list i, and controllers past the grid's
            // size are unbound. Without reset, each controller keeps its list and only refreshes.
            if (reset) {
                if (i < this.keyPage.size()) {
                    KeyList keyMap = this.keyPage.get(i);
                    view.bindKeyList(this, keyMap);
                    RectF bounds = keyMap.getCurrentBounds();
                    // Button types 3, 5 and 17 also place an icon. Half-height bounds put emoji
                    // and mic in the top half and both punctuation and ac-off icons in the bottom
                    // half, so bounds 0..100 give 0..50 and 50..100.
                    switch (keyMap.getButtonType()) {
                        case 3:
                            this.emojiIcon.setText(getContext().getString(R.string.icon_emoji));
                            this.emojiIcon.setTypeface(this.fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
                            this.emojiIcon.applyStrokeWidth((float) FLVars.getMidFontSize());
                            this.emojiIcon.setBoundsRounded(bounds.left, bounds.top, bounds.right, bounds.bottom - (bounds.height() / 2.0f));
                            break;
                        case 5:
                            this.punctuationIcon.setText(getContext().getString(R.string.icon_period_comma));
                            this.punctuationIcon.setTypeface(this.fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
                            this.punctuationIcon.applyStrokeWidth((float) FLVars.getMidFontSize());
                            this.punctuationIcon.setBoundsRounded(bounds.left, bounds.top + (bounds.height() / 2.0f), bounds.right, bounds.bottom);
                            this.acOffIcon.setText(getContext().getString(R.string.icon_ac_off));
                            this.acOffIcon.setTypeface(this.fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
                            this.acOffIcon.applyStrokeWidth((float) FLVars.getMidFontSize());
                            this.acOffIcon.setBoundsRounded(bounds.left, bounds.top + (bounds.height() / 2.0f), bounds.right, bounds.bottom);
                            break;
                        case 17:
                            // The mic glyph follows Fleksy.micEnabled at bind time, so a later
                            // change shows only after another reset bind.
                            this.micIcon.setText(getContext().getString(Fleksy.micEnabled ? R.string.icon_mic_on : R.string.icon_mic_off));
                            this.micIcon.setTypeface(this.fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
                            this.micIcon.applyStrokeWidth((float) FLVars.getMidFontSize());
                            this.micIcon.setBoundsRounded(bounds.left, bounds.top, bounds.right, bounds.bottom - (bounds.height() / 2.0f));
                            break;
                    }
                    view.updateBounds();
                } else {
                    view.bindKeyList(this, (KeyList) null);
                }
            } else {
                view.refresh();
            }
        }

        invalidate();
        if (DeviceUtils.isSdkBelow(18)) {
            this.parentView.invalidate();
        }
    }

    public final void refreshKeys(boolean show, boolean checkSwipe, KeyInfo selectedKey) {
        if (selectedKey != null) {
            // Neighbours are updated only when show is true and they exist, with visible true. The
            // selected key is updated whenever it is non-null, with visible false.
            if (shouldRefresh(selectedKey.getPrevKey(), show)) {
                updateKeyView(selectedKey.getPrevKey(), true, checkSwipe, show);
            }
            if (shouldRefresh(selectedKey.getNextKey(), show)) {
                updateKeyView(selectedKey.getNextKey(), true, checkSwipe, show);
            }
            updateKeyView(selectedKey, false, checkSwipe, show);
        }
    }

    public final void refreshKeysAnimated(boolean show, boolean checkSwipe, KeyInfo selectedKey, boolean autocorrectOn) {
        if (selectedKey != null) {
            if (shouldRefresh(selectedKey.getPrevKey(), show)) {
                // Follows the same pattern as refreshKeys but calls hide, passing autocorrectOn as
                // the release flag.
                updateKeyViewAnimated(selectedKey.getPrevKey(), true, checkSwipe, autocorrectOn, show);
            }
            if (shouldRefresh(selectedKey.getNextKey(), show)) {
                updateKeyViewAnimated(selectedKey.getNextKey(), true, checkSwipe, autocorrectOn, show);
            }
            updateKeyViewAnimated(selectedKey, false, checkSwipe, autocorrectOn, show);
        }
    }

    private KeyboardKeyController findKeyView(KeyInfo key) {
        KeyboardKeyController result = null;
        for (int i = 0; i < this.keyViews.size(); i++) {
            // Returns the first controller whose current key equals key, or null when none
            // matches.
            if (this.keyViews.get(i).hasKeys() && this.keyViews.get(i).getKeys().getCurrent().equals(key)) {
                result = this.keyViews.get(i);
                break;
            }
        }
        return result;
    }

    private void updateKeyView(KeyInfo key, boolean visible, boolean animate, boolean sound) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            view.show(visible, animate, sound);
        }
    }

    private void updateKeyViewAnimated(KeyInfo key, boolean visible, boolean animate, boolean release, boolean sound) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            applyKeyState(view, visible, animate, release, sound);
        }
    }

    private static void applyKeyState(KeyboardKeyController view, boolean visible, boolean animate, boolean release, boolean sound) {
        view.hide(visible, animate, release, sound);
    }

    private static boolean shouldRefresh(KeyInfo key, boolean show) {
        return key != null && show;
    }

    public final void setOverlayActive(boolean active) {
        // Either way, every grid key is disabled and alpha and horizontal translation are reset; 0
        // is View.VISIBLE.
        if (!active) {
            hide();
        } else {
            setVisibility(0);
        }
        this.keyPage.setAllKeysEnabled(false);
        setAlpha(1.0f);
        setTranslationX(0.0f);
    }

    public final void show() {
        setVisibility(0);
    }

    public final void hide() {
        // Grid keys are shown again before the overlay turns invisible (4), so the keys stay
        // visible while the overlay is not.
        this.keyPage.showAllKeys();
        setVisibility(4);
    }

    public final void updateKeyVisibility(int type, boolean visible) {
        // If the grid has no keys for type, the overlay hides and the grid keys are shown,
        // whatever visible says.
        if (!this.keyPage.containsKeyboardId(type)) {
            hide();
            this.keyPage.setKeysShown(true);
            return;
        }
        this.keyPage.setKeysShown(visible);
    }

    // Rotates the pool so that the given view ends up last
    public final int rotateKeyView(KeyboardKeyController view) {
        // Rotating by size - (index + 1) moves index to the end: with size 50 and index 10 it
        // rotates by 39 and returns 49. An absent view gives index -1, a full-size rotation that
        // changes nothing, and returns -1.
        int index = this.keyViews.indexOf(view);
        Collections.rotate(this.keyViews, this.keyViews.size() - (index + 1));
        return this.keyViews.indexOf(view);
    }

    @Override
    public final void hideKey(KeyInfo key) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            view.hidePopup();
        }
    }

    @Override
    public final void showKey(KeyInfo key) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            view.showPopup();
        }
    }

    @Override
    public final void setKeyEnabled(KeyInfo key, boolean enabled) {
        KeyboardKeyController view = findKeyView(key);
        // Only a selected key changes, and enabled is passed straight to setHidden.
        if (view != null && key.isSelected()) {
            view.setHidden(enabled);
        }
    }

    @Override
    public final void setKeyButtonType(KeyInfo key, int type) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            view.setButtonType(type);
        }
    }

    @Override
    public final void setKeyLabel(KeyInfo key, String label, int... coords) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            // coords needs at least three entries: coords[0] goes to setIcon, and coords[1] and
            // coords[2] give the offset.
            view.setIcon(coords[0], label);
            view.setOffset(coords[1], coords[2]);
        }
    }

    @Override
    public final void setKeyVisible(KeyInfo key, boolean visible) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            view.setVisible(visible);
        }
    }

    @Override
    public final void setKeyRow(KeyInfo key, int row) {
        KeyboardKeyController view = findKeyView(key);
        if (view != null) {
            // The row value is passed to setTint.
            view.setTint(row);
        }
    }
}
