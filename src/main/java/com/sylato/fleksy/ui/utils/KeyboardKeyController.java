/*
 * Drives drawing and press/release animation for the selected key of a bound KeyList. Ordinary
 * keys are drawn as animated shapes by a KeyAnimator. Keys whose current entry is interactive use
 * a ColorButtonDrawable instead, and draw, show and hide all branch on that same test. When the
 * key hasPopupAbove, bindKeyList also creates a floating window with its own KeyAnimator and
 * registers it with Fleksy. bindKeyList sets up the key list; setButtonType and animateShow
 * dereference it without a null check. On SDK levels below 18 the drawers target the anchor view
 * rather than the overlay.
 */
package com.sylato.fleksy.ui.utils;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.view.View;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.ui.drawables.ColorButtonDrawable;
import com.sylato.fleksy.ui.drawables.KeyAnimator;
import com.sylato.fleksy.ui.views.colors.FloatingWindowView;
import com.sylato.fleksy.ui.views.colors.KeyboardOverlay;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

public final class KeyboardKeyController {

    // Reference to parent view.
    private KeyboardOverlay parentView;
    /**
     * Drawing target used instead of parentView on SDK levels below 18.
     */
    private View anchorView;

    // List of keys currently bound to the controller. Null until
    // bindTo() is called with a key list.
    private KeyList keys;

    // Shape drawers.
    private KeyAnimator mainController;
    /**
     * Used only for keys whose current entry is interactive; the shapes controller draws all other
     * keys.
     */
    private ColorButtonDrawable mainButton;

    // The popup shown above the key.
    // It is initialized when needed.
    private FloatingWindowView popup;
    /**
     * Created and cleared together with popup in bindKeyList; calls on it are guarded by
     * hasPopupAbove.
     */
    private KeyAnimator popupController;

    /**
     * Supplies typefaces, key labels and the IME action label; settingsStore supplies the primary
     * color used for the crack.
     */
    private FontManager themeManager;
    private ThemeManager settingsStore;
	private SharedPreferences prefs;

    public KeyboardKeyController(KeyboardOverlay target, View l) {
        anchorView = l;
        parentView = target;
        themeManager = FontManager.getInstance(target.getContext());
        settingsStore = ThemeManager.getInstance(target.getContext());

        // Initializes the drawers for the key and the button.
        mainController = new KeyAnimator(DeviceUtils.isSdkBelow(18) ? l : target);
        mainButton = new ColorButtonDrawable(!DeviceUtils.isSdkBelow(18) ? target : l);
        mainButton.setShown(true);

		// Read in refresh and bindKeyList for the language code, which defaults to "en-US".
		prefs = PreferenceManager.getDefaultSharedPreferences(target.getContext());

    }

    /**
     * Return the keys to which the view is bound. May be null
     * if hasKeys() would return false.
     */
    public final KeyList getKeys()
    {
        return this.keys;
    }

    /**
     * Determines whether the current view has a key associated to it.
     *
     * @return Boolean with the previously described state.
     */
    public final boolean hasKeys()
    {
        return this.keys != null;
    }

    /**
     * Refreshes the sizes, icons and labels of the bound key.
     */
    public final void refresh()
    {
        // Does nothing while no key list is bound.
        if (hasKeys())
        {
            this.mainController.setPopScale((float) FLVars.getMaxFontSize());
            this.mainButton.applyStrokeWidth((float) FLVars.getMaxFontSize());

            // Reset the label
            mainController.setIcon(keys.getCurrentLabel(), themeManager.getFlickTypeface(keys.getCurrentLabel(), FontType.FLEKSY), true);

			String currentLanguage = prefs.getString(parentView.getContext().getString(R.string.languageCode_key), "en-US");
			if (currentLanguage != null && currentLanguage.equals("ja-JP")) {
				this.mainController.setPopScale((float)FLVars.getMaxFontSize());
			}

            // The popup controller exists here only if bindKeyList created it for a key with a
            // popup above.
            if (this.keys.hasPopupAbove()) {

                // Reset the extension
                popupController.setPopScale((float) FLVars.getMaxFontSize());
                popupController.setIcon(keys.getCurrentLabel(), mainController.getTypeface(), true);

				if (currentLanguage != null && currentLanguage.equals("ja-JP")) {
					this.popupController.setPopScale((float)FLVars.getMaxFontSize());
				}
            }

            // Recomputes the label and button style from the button type, and may overwrite the
            // label just set as the icon.
            this.refreshLabels();
        }
    }

    /**
     * Changes the bundling for the controller.
     *
     * @param v The new view to bundle on.
     * @param newKeyFor The new key list to bundle.
     */
    public final void bindKeyList(KeyboardOverlay v, KeyList newKeyFor)
    {
        // Clears both drawers before the view and key list change, so state from the previous key
        // is not carried over.
        this.mainController.reset();
        this.mainButton.reset();

        this.parentView = v;
        this.mainController.setView(DeviceUtils.isSdkBelow(18)?this.anchorView:this.parentView);
        this.mainButton.setView(DeviceUtils.isSdkBelow(18)?this.anchorView:this.parentView);
        // newKeyFor may be null; the outer else branch below then tears down any existing popup.
        this.keys = newKeyFor;

        this.mainController.setPopScale((float)FLVars.getMaxFontSize());
        this.mainButton.applyStrokeWidth((float) FLVars.getMaxFontSize());


        if (this.hasKeys())
        {
            this.mainController.setIcon(keys.getCurrentLabel(), themeManager.getFlickTypeface(keys.getCurrentLabel(), FontType.FLEKSY), true);

			String currentLanguage = v.getContext().getString(R.string.languageCode_key);
			currentLanguage = prefs.getString(currentLanguage, "en-US");
			if (currentLanguage != null && currentLanguage.equals("ja-JP")) {
				this.mainController.setPopScale((float)FLVars.getMaxFontSize());
			}

            this.refreshLabels();

            if (this.keys.hasPopupAbove()) {
                // The popup is created once and reused on later binds, which only refresh its
                // icon.
                if (this.popup == null)
                {
                    this.popup = new FloatingWindowView(v.getContext());
                    this.popupController = new KeyAnimator(this.popup);
                    this.popupController.setIcon(keys.getCurrentLabel(), this.mainController.getTypeface(), true);

                    this.popup.setDrawer(this.popupController);
                    this.popup.setFocusable(false);
                    this.popup.setNotTouchable(false);
                    this.popup.setLayoutUnbounded(false);

                    // Registration with Fleksy is undone by removePopupView in both teardown
                    // branches below.
                    Fleksy.addPopupView(popup);
                } else {
                    this.popupController.setIcon(keys.getCurrentLabel(), this.mainController.getTypeface(), true);
                }

                // The popup window is square with side KeyList.getPopupSize(), e.g. 96 px for a
                // max font size of 20.
                this.popup.setWindowWidth(KeyList.getPopupSize());
                this.popup.setWindowHeight(KeyList.getPopupSize());

                this.popupController.setPopScale((float)FLVars.getMaxFontSize());
                // The popup starts hidden; the show path animates it through animateWithPopup.
                this.popup.hide();
            }
            else if (this.popup != null) // if none is needed.
            {
                // The new key needs no popup, so it is detached, unregistered and both references
                // are dropped; later hasPopupAbove checks keep calls away from the null
                // controller.
                this.popup.detach();
                Fleksy.removePopupView(popup);
                this.popup = null;
                this.popupController = null;
            }
        }
        else if (this.popup != null) // if none is needed.
        {
            this.popup.detach();
            Fleksy.removePopupView(popup);
            this.popup = null;
            this.popupController = null;
        }

        this.mainController.setCrackVisible(false);

        // Detaches any popup, so after a rebind it stays off screen until showPopup or a show
        // animation brings it back.
        this.hidePopup();

        v.invalidate();
    }

    /**
     * Refresh the bounds on both the controller and the button.
     */
    public final void updateBounds()
    {
        // Uses the current key's bounds, so it follows whichever entry selectByKeyboardId last
        // chose.
        if (this.hasKeys())
        {
            RectF localCurrentBounds = keys.getCurrentBounds();
            this.mainController.setShapeBounds(localCurrentBounds.left, localCurrentBounds.top, localCurrentBounds.right,
                    localCurrentBounds.bottom);
            this.mainButton.setBoundsRounded(localCurrentBounds.left, localCurrentBounds.top, localCurrentBounds.right, localCurrentBounds.bottom);
        }
    }

    /**
     * Passes the tint color to the main controller and, if present, the popup's controller.
     */
    public final void setTint(int tintColor) {
        // The main controller gets the tint even when no keys are bound; the popup's controller
        // only when the key has one.
        this.mainController.animateLength(tintColor);
        if (this.hasKeys() && this.keys.hasPopupAbove())
            this.popupController.animateLength(tintColor);
    }

    /**
     * Applies the key and text colors to the button and the popup.
     */
    public final void setOffset(int defColor, int textColor) {

        if (this.hasKeys())
        {
            // Carries the list's font scale into setPopped only while the controller shows a
            // positive scale; otherwise the pop stays at 0.
            float storedFontScale = this.mainController.getScale() > 0 ? this.keys.getFontScale(): 0;

            // Color change management.
            this.mainButton.setColor(defColor);
            // Reset follows setColor so the button restarts from its static state in the new
            // color.
            this.mainButton.reset();
            this.mainController.setColor(defColor);
            this.mainController.setTextColor(textColor);
            // Reset everything.
            this.mainController.setPopped(storedFontScale, false);
            // Invalidate the view.
            this.parentView.invalidate();

            if (this.keys.hasPopupAbove())
            {
                // Same rule as above, but judged by the popup controller's own scale.
                float storedPopScale = this.popupController.getScale() > 0 ? this.keys.getFontScale(): 0;

                this.popupController.setColor(defColor);
                this.popupController.setTextColor(textColor);

                this.popupController.setPopped(storedPopScale, false);
                this.popup.invalidate();
            }
        }
    }

    /**
     * Passes through secondary values to the drawer in the primary controller.
     * It also manages the popup's controller if available.
     */
    public final void setIcon(int crackColor, String storedIcon)
    {
        // Applied to the main controller even without a bound list; the popup gets the same crack
        // color and icon only when it exists.
        this.mainController.setCrackColor(crackColor);
        this.mainController.setLabel(storedIcon, themeManager.getTypeface(FontType.ICONS_KEYBOARD));

        if (this.hasKeys() && this.keys.hasPopupAbove())
        {
            this.popupController.setCrackColor(crackColor);
            this.popupController.setLabel(storedIcon, themeManager.getTypeface(FontType.ICONS_KEYBOARD));
        }
    }

    /**
     * Set the button type for the current key.
     */
    public final void setButtonType(int buttonType) {
        // No hasKeys check: a key list must already be bound.
        this.keys.setButtonType(buttonType);
        this.refreshLabels();
        this.parentView.invalidate();
    }

    /**
     * Sets the current label and button style according to the button type.
     */
    private void refreshLabels()
    {
        // Special-layout keys other than types 26 and 14 get a replacement label: empty for an
        // opaque type 5, the IME action label for type 3, otherwise the key label for that type.
        // Every other key keeps its own label. The result is written back into the KeyInfo, so
        // later getCurrentLabel calls return it.
        String storedLabel;
        if (keys.isSpecialLayout() && keys.getButtonType() != 26 && keys.getButtonType() != 14) {
            if (keys.getButtonType() == 5 && !keys.isTransparent()) {
                storedLabel = "";
            } else if (keys.getButtonType() == 3) {
                storedLabel = themeManager.getImeActionLabel();
            } else {
                storedLabel = themeManager.getKeyLabel(keys.getButtonType());
            }
        } else {
            storedLabel = keys.getCurrentLabel();
        }

        keys.setCurrentLabel(storedLabel);

        // Full alpha when the key is opaque and not type 2, when it is type 22 or 23, or when it
        // is selected; otherwise 0.5. A transparent, unselected type 5 key, for example, gets 0.5.
        mainButton.setAlphaFraction((!keys.isTransparent() && keys.getButtonType() != 2
                || keys.getButtonType() == 22
                || keys.getButtonType() == 23
                || keys.currentHasFlag()) ? 1 : 0.5f, true);
        // The icon typeface goes to the same special-layout keys whose labels were replaced above.
        mainButton.setTypeface(themeManager.getTypeface(keys.isSpecialLayout() && keys.getButtonType() != 26
                && keys.getButtonType() != 14
                ? FontType.ICONS_KEYBOARD : FontType.FLEKSY));
        // Type 5 keys use the homerow inner color; all other types use the normal inner button
        // color.
        mainButton.setInnerColorRes(keys.getButtonType() == 5 ? R.string.colors_homerow : R.string.colors_inner_btn);
        // Even-odd fill applies to type 13, and to type 14 only on keyboard ids 0, 1, 4 or 15.
        mainButton.setEvenOdd(keys.getButtonType() == 13 ||
                (keys.getButtonType() == 14
                && isCoreKey(keys.getCurrent().keyboardID)));
        mainButton.applyFillStyle(!keys.isTransparent());
        mainButton.setText(keys.getCurrentLabel());
    }

    /**
     * Method for detecting whether a keyboard is a core keyboard or not.
     */
    private static boolean isCoreKey(int id)
    {
        // Keyboard ids 0, 1, 4 and 15 count as core; any other id does not.
        return id == 1 || id == 0
                || id == 15 || id == 4;
    }

    /**
     * Shows the key, either through the button or through the animated shapes,
     * optionally with the popup.
     */
    public final void show(boolean hasLabel, boolean hasPopups, boolean shift)
    {
        if (this.hasKeys())
        {
            // Marks every entry selected, so currentHasFlag is true while the key is shown; hide
            // and setHidden clear the flags again.
            this.keys.setAllEnabled(true);

            // Special-layout keys just press the button at full alpha, the same steps as
            // showInner.
            if (this.keys.isSpecialLayout()) {
                // self.showInner() does this.
                this.mainButton.setAlphaFraction(1, true);
                this.mainButton.press();
            } else {
            	// The overlay's rotateKeyView runs before any crack color or animation change.
            	this.parentView.rotateKeyView(this);

                int localPrimaryColor = this.settingsStore.getPrimaryColor();
                // A primary color of 0 leaves the existing crack colors untouched.
                if (localPrimaryColor != 0) {
                    this.mainController.setCrackColor(localPrimaryColor);

                    if (this.keys.hasPopupAbove())
                        this.popupController.setCrackColor(localPrimaryColor);
                }

                // Any running animation is stopped before the new one is built and started.
                this.mainController.stopAnimations();

                // popIn runs when popups are off. animateWithPopup runs when the key has a popup
                // above and gets the popup's top-left, computed like getPopupX and getPopupY.
                // animateSimple runs otherwise.
                if (!hasPopups) // run the inner portion of the view.
                {
                    this.mainController.popIn(hasLabel, this.keys.getFontScale(), shift).start();
                } else {
                    if (this.keys.hasPopupAbove())
                    {
                        this.mainController.animateWithPopup(hasLabel,
                                this.keys.getFontScale(), shift,(int)  (keys.getCurrent().x - KeyList.getPopupSize() / ((float) 2)),
                                (int)  (keys.getCurrent().y - KeyList.getPopupSize() / ((float) 2)),
                                this.popup, this.popupController).start();
                    } else {
                        this.mainController.animateSimple(hasLabel, this.keys.getFontScale(), shift).start();
                    }
                }
            }
        }
    }

    /**
     * Sets the internal elements as visible.
     */
    private void showInner()
    {
        // Same steps as the special-layout branch of show.
        this.mainButton.setAlphaFraction(1, true);
        this.mainButton.press();
    }

    /**
     * Private function for shape display handling.
     */
    private void animateShow(boolean localShowIfAnimating, boolean showForPopup, boolean animateWithTarget)
    {
        // Mirrors the non-special branch of show, but without the hasKeys check, so keys must be
        // bound.
        this.parentView.rotateKeyView(this);

        int localPrimaryColor = this.settingsStore.getPrimaryColor();
        if (localPrimaryColor != 0) {
            this.mainController.setCrackColor(localPrimaryColor);

            if (this.keys.hasPopupAbove())
                this.popupController.setCrackColor(localPrimaryColor);
        }

        this.mainController.stopAnimations();

        if (!showForPopup) // run the inner portion of the view.
        {
            this.mainController.popIn(localShowIfAnimating, this.keys.getFontScale(), animateWithTarget).start();
        } else {
            if (this.keys.hasPopupAbove())
            {
                this.mainController.animateWithPopup(localShowIfAnimating,
                        this.keys.getFontScale(), animateWithTarget,(int)  (keys.getCurrent().x - KeyList.getPopupSize() / ((float) 2)),
                        (int)  (keys.getCurrent().y - KeyList.getPopupSize() / ((float) 2)),
                        this.popup, this.popupController).start();
            } else {
                this.mainController.animateSimple(localShowIfAnimating, this.keys.getFontScale(), animateWithTarget).start();
            }
        }
    }

    /**
     * Handles hiding the button shapes.
     */
    public final void hide(boolean localShowIfAnimating, boolean showForPopup, boolean animateWithTarget, boolean fastAnimate)
    {
        if (this.hasKeys())
        {
            // Clears every entry's selected flag, so currentHasFlag is false for the rest of this
            // call.
            this.keys.setAllEnabled(false);

            if (this.keys.isSpecialLayout()) {
                this.hideInner();
            } else {
                this.parentView.rotateKeyView(this);

                // Whether something was still animating is passed on to animateHide.
                boolean hasAnimating = this.mainController.stopAnimations();

                // animateHide runs when showForPopup is false. Otherwise animateWithTarget runs
                // with the popup controller when the key has a popup above, and animateBriefly
                // when it does not. Both of those take animateWithTarget as their first argument.
                if (!showForPopup)
                {
                    this.mainController.animateHide(localShowIfAnimating,
                            hasAnimating, this.keys.getFontScale(), fastAnimate).start();
                } else {
                    if (this.keys.hasPopupAbove())
                    {
                        this.mainController.animateWithTarget(animateWithTarget,
                                this.keys.getFontScale(), fastAnimate, this.popupController).start();
                    } else {
                        this.mainController.animateBriefly(animateWithTarget, this.keys.getFontScale(), fastAnimate).start();
                    }
                }
            }
        }
    }

    /**
     * Handles logic when the button is hidden.
     */
    private void hideInner()
    {
        // The same alpha rule as refreshLabels minus the selected-flag term, which hide has just
        // cleared anyway; e.g. an opaque type 1 key gets 1, a transparent one gets 0.5.
        this.mainButton.setAlphaFraction(!keys.isTransparent() && keys.getButtonType() != 2 ||
                keys.getButtonType() == 22 ||
                keys.getButtonType() == 23 ? 1 : 0.5f, true);
        this.mainButton.release();
    }

    /**
     * Private method for handling shape animations/appearance.
     */
    private void animateHide(boolean hideWithAnimation, boolean hasAnimation, boolean showForPopup, boolean animateWithTarget)
    {
        // Same three-way choice as hide's non-special branch, with hasAnimation choosing between
        // animateHide and the popup-aware paths.
        this.parentView.rotateKeyView(this);

        boolean localHasAnimating = this.mainController.stopAnimations();

        if (!hasAnimation)
        {
            this.mainController.animateHide(hideWithAnimation,
                    localHasAnimating, this.keys.getFontScale(), animateWithTarget).start();
        } else {
            if (this.keys.hasPopupAbove())
            {
                this.mainController.animateWithTarget(showForPopup,
                        this.keys.getFontScale(), animateWithTarget, this.popupController).start();
            } else {
                this.mainController.animateBriefly(showForPopup, this.keys.getFontScale(), animateWithTarget).start();
            }
        }
    }

    /**
     * Manages the visibility of the button.
     */
    public final void setVisible(boolean visible)
    {
        if (this.hasKeys())
        {
            // Ends running animations, then settles on the list's font scale when visible or 0
            // when not.
            this.mainController.endAnimations();
            this.applyAlpha(visible ? this.keys.getFontScale() : 0);
        }
    }

    /**
     * Sets the hidden state of the button.
     * @param hidden Whether the button is currently hiding.
     */
    public final void setHidden(boolean hidden)
    {
        if (this.hasKeys())
        {
            // Cancels animations rather than ending them, and also clears every entry's selected
            // flag.
            this.mainController.cancelAnimations();
            this.applyAlpha(hidden ? 0 : this.keys.getFontScale());
            this.keys.setAllEnabled(false);
        }
    }

    /**
     * Changes the alpha of the entire view.
     */
    private void applyAlpha(float alpha)
    {
        if (this.hasKeys())
        {
            // Puts the drawers into a resting state: pop at the given alpha, scale and crack at 0,
            // pop scales at 1, crack hidden. An alpha of 0 also hides the shapes controller, so
            // setVisible(true) with a font scale of 0 leaves the key invisible too.
            this.mainButton.reset();
            this.mainButton.setAlphaFraction(!keys.isTransparent() && keys.getButtonType() != 2 ||
                    keys.getButtonType() == 22 ||
                    keys.getButtonType() == 23 ? 1 : 0.5f, true);

            this.mainController.setVisible(true);
            this.mainController.setPopped(alpha, false);
            this.mainController.setScale(0);
            this.mainController.setCrack(0, false);
            this.mainController.setPopScales(1, 1);
            this.mainController.setCrackVisible(false);
            if (alpha == 0)
            {
                this.mainController.setVisible(false);
            }

            this.parentView.invalidate();
        }
    }

    /**
     * Hides the little popup panel that appears over the view.
     */
    public final void hidePopup()
    {
        // This detaches the popup; showPopup() only makes an attached popup visible again.
        if (this.popup != null)
            this.popup.detach();
    }

    /**
     * Shows the little popup panel that appears over the view.
     */
    public final void showPopup()
    {
        // Does nothing when no popup has been created for the bound key.
        if (this.popup != null)
            this.popup.show();
    }

    /**
     * Handles incoming drawing messages.
     * @param canvas Canvas to draw on.
     */
    public final void draw(Canvas canvas)
    {
        // Draws only the main key; the popup draws itself through the controller given to it in
        // bindKeyList.
        if (this.hasKeys())
        {

            if (keys.isSpecialLayout()) {
                this.mainButton.draw(canvas);
            } else {
                mainController.drawShapes(canvas);
            }
        }
    }
}
