/*
 * Keeps two keyboard overlays in the same parent and moves tile grids between them, so the active
 * layer shows the current grid while the other is emptied or receives the next one. tileSets maps
 * keyboard ids to KeyGrid objects, with some ids sharing one grid. switchTileSet loads a grid into
 * the inactive layer and flips which layer is active, then showTiles puts the grid on the active
 * layer and empties the other. Scroll, bounce and icon animations send the same value to both
 * layers so they move together. Lookups search only the active layer's grid for keys of the active
 * keyboard id.
 */
package com.sylato.fleksy.extensionbar;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.utils.KeyGrid;
import com.sylato.fleksy.ui.utils.KeyList;
import com.sylato.fleksy.ui.views.colors.KeyboardOverlay;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

import java.util.ArrayList;
import java.util.Iterator;

public final class TileSwitcher {
    /**
     * Grid with no keys; both layers start on it, and showTiles puts it on the inactive layer with
     * key id -1.
     */
    private final KeyGrid emptyGrid;
    private final KeyboardOverlay layerA;
    private final KeyboardOverlay layerB;
    /**
     * Eighteen slots indexed by keyboard id; only ids given to assignTiles in the constructor get
     * a grid and the rest stay null, so methods that index it directly need an assigned id.
     */
    private KeyGrid[] tileSets;

    // Selects which of the two overlays is the active one
    private boolean flipped;
    private TilesListener host;

    /**
     * Grids holding keyboard 15 or 1 take the first branch: with z false all rows and keys are
     * visible with factor 1, with z true they are visible only on a compact screen, with factor
     * 0.55 there and 0.35 elsewhere. Other grids keep everything visible, with factor 0.8 when z
     * is true and 1 otherwise. z also switches the letter colour to the lighter grey.
     */
    public static void styleTiles(KeyGrid keyGrid, ThemeManager themeManager, boolean z) {
        int color = themeManager.getColor(R.string.colors_tile);
        int standardColor = themeManager.getColor(z ? R.color.flgrey_lighter : R.string.colors_letters);
        int standardColor2 = themeManager.getColor(R.string.colors_outline);
        keyGrid.setKeyLabels(themeManager.getStringValue(R.string.icons_tile), color, standardColor, standardColor2);
        float f = 1.0f;
        if (keyGrid.containsKeyboardId(15) || keyGrid.containsKeyboardId(1)) {
            keyGrid.updateRowsVisible(!z || DeviceUtils.isCompactScreen(), z ? (DeviceUtils.isCompactScreen() ? 0.55f : 0.35f) : 1.0f);
            keyGrid.setAllKeysVisible(!z || DeviceUtils.isCompactScreen());
            return;
        }
        if (z) {
            f = 0.8f;
        }
        keyGrid.updateRowsVisible(true, f);
        keyGrid.setAllKeysVisible(true);
    }

    public TileSwitcher(ViewGroup viewGroup, KeyboardController keyboardController) {
        this.emptyGrid = new KeyGrid();
        this.tileSets = new KeyGrid[18];
        // flipped starts true, so layerB is the active layer until the first swap.
        this.flipped = true;
        this.host = keyboardController;
        this.layerA = new KeyboardOverlay(viewGroup, emptyGrid);
        this.layerB = new KeyboardOverlay(viewGroup, emptyGrid);
        // 15 and 4 share one grid, as do 1 and 0; every other id here gets its own.
        assignTiles(15, 4);
        assignTiles(1, 0);
        assignTiles(2);
        assignTiles(14);
        assignTiles(3);
        assignTiles(8);
        assignTiles(6);
        assignTiles(7);
        assignTiles(13);
        viewGroup.addView(layerA);
        viewGroup.addView(layerB);
    }

    /**
     * One KeyGrid is built from all given ids and stored under each, so those slots refer to the
     * same object and a change made through one slot is seen through the others.
     */
    private void assignTiles(int... iArr) {
        KeyGrid keyGrid = new KeyGrid(iArr);
        for (int i : iArr) {
            tileSets[i] = keyGrid;
        }
    }

    private void swapInLayer(int keyId, KeyboardOverlay keyboardOverlay, KeyGrid keyGrid) {
        // The host hears of the change only when setKeyPage reports one.
        if (keyboardOverlay.setKeyPage(keyId, keyGrid)) {
            host.onTilesChanged(keyboardOverlay.getKeyPage());
        }
    }

    private boolean trySwapIn(int keyId, KeyGrid keyGrid) {
            // If the active layer already holds this grid nothing changes and false is returned;
            // otherwise the grid goes into the inactive layer and true tells the caller to flip.
            if (getActiveLayer().hasKeyPage(keyGrid)) {
                return false;
            }
            swapInLayer(keyId, getInactiveLayer(), keyGrid);
            return true;
    }

    private void toggleActiveLayer() {
        // true means layerB is active and layerA inactive; false means the reverse.
        flipped = !flipped;
    }

    private KeyboardOverlay getActiveLayer() {
        return flipped ? layerB : layerA;
    }

    private float getActiveHeight() {
            return (float) getActiveLayer().getHeight();
    }

    private KeyboardOverlay getInactiveLayer() {
        return flipped ? layerA : layerB;
    }

    private void clearActiveLayer() {
        getActiveLayer().hide();
    }

    private void showActiveLayer() {
        getActiveLayer().setVisibility(View.VISIBLE);
    }

    private void showTiles(int keyId, KeyGrid keyGrid) {
        // The active layer gets the grid and the inactive one is reset to emptyGrid with key id
        // -1.
        swapInLayer(keyId, getActiveLayer(), keyGrid);
        swapInLayer(-1, getInactiveLayer(), emptyGrid);
    }

    private void showTileSet(int keyId) {
        if (!getActiveLayer().hasKey(keyId)) {
            showTiles(keyId, tileSets[keyId]);
        }
    }

    public final ValueAnimator animateSlide(boolean slideIn, float distance) {
        // Slides from the active layer's current offset to 0 (slideIn true) or -distance. Both
        // layers get every value so they move as one.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(getActiveLayer().getScrollOffset(), slideIn ? 0.0f : -distance);
        TileSwitcher switcher = this;
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                switcher.layerB.setScrollOffset(floatValue);
                switcher.layerA.setScrollOffset(floatValue);
            }
        });
        // The animator is returned unstarted, so the caller starts it.
        return ofFloat;
    }

    public final ValueAnimator animateBounce() {
        KeyboardOverlay activeLayer = getActiveLayer();
        float scrollOffset = activeLayer.getScrollOffset();
        // Three values move out and back: offset -20 with a candybar size of 50 gives -20, then
        // 30, then -20, ending where it began.
        ValueAnimator ofFloat = ValueAnimator.ofFloat(scrollOffset, FLVars.getCandybarSize(false) + scrollOffset, scrollOffset);
        TileSwitcher tileSwitcher = this;
        ofFloat.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                tileSwitcher.layerB.setScrollOffset(floatValue);
                tileSwitcher.layerA.setScrollOffset(floatValue);
            }
        });
        return ofFloat;
    }

    /**
     * offset = -(1 - progress) * distance. For example, progress 0.25 and distance 100 give -75,
     * and progress 1 gives 0.
     */
    public final void setOffset(float progress, float distance) {
        distance *= -1.0f;
        this.layerB.setScrollOffset((1.0f - progress) * distance);
        this.layerA.setScrollOffset((1.0f - progress) * distance);
    }

    public final KeyInfo findButtonByType(FleksyAPI fleksyAPI, int buttonType) {
        KeyGrid keyPage = getActiveLayer().getKeyPage();
        int activeKeyboardID = fleksyAPI.getActiveKeyboardID();
        // Rows and then keys are scanned in grid order, and the first key on the active keyboard
        // with this button type is returned; null if none matches.
        for (KeyList keyList : keyPage) {
            Iterator<KeyInfo> it = keyList.iterator();
            while (it.hasNext()) {
                KeyInfo keyInfo = it.next();
                if (keyInfo.keyboardID == activeKeyboardID && keyInfo.buttonType == buttonType) {
                    return keyInfo;
                }
            }
        }
        return null;
    }

    public final KeyInfo findButtonByKey(FleksyAPI fleksyAPI, FLKey fLKey) {
        // Only the active layer's grid is searched, under the active keyboard id.
        return getActiveLayer().getKeyPage().getKeyById(fleksyAPI.getActiveKeyboardID(), fLKey.id);
    }

    public final KeyInfo findButtonByLabel(FleksyAPI fleksyAPI, String label) {
        KeyGrid keyPage = getActiveLayer().getKeyPage();
        int activeKeyboardID = fleksyAPI.getActiveKeyboardID();
        Iterator it = keyPage.iterator();
        while (it.hasNext()) {
            Iterator it2 = ((KeyList) it.next()).iterator();
            while (it2.hasNext()) {
                KeyInfo keyInfo = (KeyInfo) it2.next();
                // Same scan as findButtonByType, matching the label exactly instead of the button
                // type.
                if (keyInfo.keyboardID == activeKeyboardID && keyInfo.getLabel().equals(label)) {
                    return keyInfo;
                }
            }
        }
        return null;
    }

    public final KeyInfo getButtonById(FleksyAPI fleksyAPI, int keyId) {
        return getActiveLayer().getKeyPage().getKeyById(fleksyAPI.getActiveKeyboardID(), keyId);
    }

    public final void updateButton(boolean show, boolean checkSwipe, KeyInfo keyInfo) {
        getActiveLayer().refreshKeys(show, checkSwipe, keyInfo);
    }

    public final void updateButton(boolean show, boolean checkSwipe, KeyInfo keyInfo, boolean autocorrectOn) {
        getActiveLayer().refreshKeysAnimated(show, checkSwipe, keyInfo, autocorrectOn);
    }

    public final void setTilesEnabled(boolean enabled, boolean activeRowsOnly) {
        // activeRowsOnly limits the change to the active rows; otherwise every key in the active
        // grid is set.
        if (activeRowsOnly) {
            getActiveLayer().getKeyPage().setActiveRowsEnabled(enabled);
        } else {
            getActiveLayer().getKeyPage().setAllKeysEnabled(enabled);
        }
    }

    /**
     * keyboardId must be an assigned id, or iterating the null slot throws. Matches are returned
     * as copies, so callers can change them without altering the grid.
     */
    public final ArrayList<KeyInfo> findButtonsForKeyboard(int keyboardId, int touchId) {
        KeyGrid keyGrid = tileSets[keyboardId];
        ArrayList<KeyInfo> arrayList = new ArrayList<>();
        Iterator it = keyGrid.iterator();
        while (it.hasNext()) {
            Iterator it2 = ((KeyList) it.next()).iterator();
            while (it2.hasNext()) {
                KeyInfo keyInfo = (KeyInfo) it2.next();
                if (keyInfo.keyboardID == keyboardId && keyInfo.getTouchId() == touchId) {
                    arrayList.add(new KeyInfo(keyInfo));
                }
            }
        }
        return arrayList;
    }

    public final void refreshTiles(FleksyAPI fleksyAPI) {
        // Shared grids are loaded once per slot that refers to them, so the grid in slots 15 and 4
        // loads twice.
        for (KeyGrid keyGrid : tileSets) {
            if (keyGrid != null) {
                keyGrid.loadKeyboards(fleksyAPI);
            }
        }
    }

    public final void refreshTileSet(int keyId, FleksyAPI fleksyAPI) {
        // keyId must have an assigned grid.
        tileSets[keyId].loadKeyboards(fleksyAPI);
    }

    public final void setTileValue(int prev, int type) {
        // Every assigned grid replaces button type prev with type, a shared grid once per slot
        // that holds it.
        for (KeyGrid keyGrid : tileSets) {
            if (keyGrid != null) {
                keyGrid.replaceButtonType(prev, type);
            }
        }
    }

    public final void setLayerFlag(int keyboardId, boolean visible) {
        // Both layers are updated so the flag holds whichever one is active later.
        this.layerB.updateKeyVisibility(keyboardId, visible);
        this.layerA.updateKeyVisibility(keyboardId, visible);
    }

    public final void releaseTiles() {
        for (KeyGrid keyGrid : tileSets) {
            if (keyGrid != null) {
                // Keys of every assigned grid are hidden; no layer method is called here.
                keyGrid.hideAllKeys();
            }
        }
    }

    public final void setTranslations(float... fArr) {
        // The same values go to both layers so their icons stay in step across a swap.
        this.layerB.animatePunctuationIcon(fArr);
        this.layerA.animatePunctuationIcon(fArr);
    }

    public final void setScales(float... fArr) {
        this.layerB.animateAcOffIcon(fArr);
        this.layerA.animateAcOffIcon(fArr);
    }

    public final void setAlphas(float... fArr) {
        this.layerB.animateEmojiIcon(fArr);
        this.layerA.animateEmojiIcon(fArr);
    }

    public final void setRotations(float... fArr) {
        this.layerB.animateMicIcon(fArr);
        this.layerA.animateMicIcon(fArr);
    }

    public final void showTileSetWithSize(int keyId, float width, float height) {
        if (!getActiveLayer().hasKey(keyId)) {
            showTiles(keyId, tileSets[keyId]);
        }
        // Places the layers under the candy pad.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(RelativeLayout.BELOW, R.id.candyPad);
        // Progress 1 sets both layers' scroll offset to 0 before they are resized.
        setOffset(1.0f, 0.0f);
        layerB.setLayoutParams(params);
        layerA.setLayoutParams(params);
        // Both layers bind the key and the host is told of each layer's grid, without the change
        // check that swapInLayer applies.
        layerB.bindKeys(keyId, true);
        host.onTilesChanged(layerB.getKeyPage());
        layerA.bindKeys(keyId, true);
        host.onTilesChanged(layerA.getKeyPage());
    }

    /**
     * Shows the tile set for the given id, swapping it into the inactive layer and
     * making that layer the active one if it is not already shown.
     * @param keyId the ID key to expand
     */
    public final void switchTileSet(int keyId) {
        // With flipped true (layerB active) and a grid not on layerB, layerA receives it, the
        // overlay flags move to layerA, flipped becomes false, and showTiles reapplies the grid on
        // layerA and empties layerB. If layerB already held the grid, nothing flips and showTiles
        // reapplies it and clears layerA.
        KeyGrid keyGrid = tileSets[keyId];
        boolean changed = trySwapIn(keyId, keyGrid);
        if (changed) {
            // Flags are set before toggling, because getActiveLayer still returns the outgoing
            // layer here.
            getActiveLayer().setOverlayActive(false);
            getInactiveLayer().setOverlayActive(true);
            toggleActiveLayer();
        }
        showActiveLayer();
        showTiles(keyId, keyGrid);
    }

    public interface TilesListener {
        void onTilesChanged(KeyGrid keyGrid);
    }
}
