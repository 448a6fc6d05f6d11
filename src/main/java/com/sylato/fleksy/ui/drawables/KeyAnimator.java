/*
 * Runs the press and pop animations for one key by driving two text drawables: primaryShape holds
 * the icon and is drawn on top, and secondaryShape holds the label and crack color and is drawn
 * underneath. The builder methods (popIn, animateHide, animateWithTarget and animateWithPopup) add
 * animators to the shared animations set and return it without starting it, so callers must call
 * start, and stopAnimations must run between builds or the new animators pile up in the old set.
 * currentValue stores the last vertical offset passed through setScale, and the pop and hide
 * animations start from it. On devices where DeviceUtils reports a compat layout, some paths set
 * values directly instead of animating them.
 */
package com.sylato.fleksy.ui.drawables;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.colors.FloatingWindowView;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

public final class KeyAnimator {
    private static float defaultPopScale = 1.6f;
    /**
     * Multiplier for the secondary shape's stroke width in setPopScale; a scale of 0.5 gives 2.4.
     */
    private static float crackPopScale = 4.8f;

    private final TextDrawable primaryShape = new TextDrawable();
    private final TextDrawable secondaryShape = new TextDrawable();

    /**
     * Last vertical offset applied to both shapes. It is negative while a key is popped up,
     * because computePopSize returns negative sizes.
     */
    private float currentValue = 0f;
    private View view;
    /**
     * Shared set that the builder methods fill. stopAnimations replaces it, so keeping a reference
     * to a set that has been returned does not follow later builds.
     */
    private AnimatorSet animations = new AnimatorSet();
    private SharedPreferences prefs;
    private FontManager fontManager;

    public KeyAnimator(View view) {
        this.view = view;
        prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        fontManager = FontManager.getInstance(view.getContext());
    }

    private TextDrawable getPrimaryShape(){
        return primaryShape;
    }

    private TextDrawable getSecondaryShape(){
        return secondaryShape;
    }

    public void setView(View view){
        this.view = view;
    }

    private Context getContext(){
        return view.getContext();
    }

    /**
     * Returns 1.2 when the argument is true and 1.6 otherwise; the builders use the result as the
     * primary shape's starting or target spacing.
     */
    private static float pickScale(boolean popupVisible){
        return popupVisible ? 1.2f : 1.6f;
    }

    /**
     * Writes the same offset to both shapes and records it, so the next pop or hide animation
     * starts from where this one left off.
     */
    public void setScale(float scale) {
        currentValue = scale;
        secondaryShape.setOffsetY(scale);
        primaryShape.setOffsetY(scale);
    }

    public void animateLength(int strokeAlpha) {
        primaryShape.animateColor(strokeAlpha, view, 200);
    }

    public void invalidateView() {
        view.invalidate();
    }

    public String getIconText(){
        return primaryShape.getText();
    }

    /**
     * Returns true only when the stored language code is "ja-JP" and the icon text equals one of
     * the ten icon_jpn strings; a missing preference falls back to "en-US" and so gives false.
     */
    private boolean isJapaneseIcon() {
        final Context context = view.getContext();
        String languageCode = prefs.getString(context.getString(R.string.languageCode_key), "en-US");
        if (languageCode != null && languageCode.equals("ja-JP")) {
            return primaryShape.getText().equals(context.getString(R.string.icon_jpn_1)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_2)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_3)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_4)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_5)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_6)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_7)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_8)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_9)) ||
                    primaryShape.getText().equals(context.getString(R.string.icon_jpn_0));
        } else {
            return false;
        }
    }

    /**
     * Only on the number row with the "ja-JP" language does one of the ten listed kana get swapped
     * for its icon string and the keyboard icon font; any other string keeps the caller's text and
     * typeface. iconString must not be null on that path, because a switch on a null String throws
     * NullPointerException.
     */
    public void setIcon(String iconString, Typeface iconFont, boolean isNumRow) {
        if (isNumRow) {
            final Context context = view.getContext();
            String languageCode = prefs.getString(context.getString(R.string.languageCode_key), "en-US");
            if (languageCode != null && languageCode.equals("ja-JP")) {
                switch (iconString) {
                    case "あ":
                        iconString = context.getString(R.string.icon_jpn_1);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "か":
                        iconString = context.getString(R.string.icon_jpn_2);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "さ":
                        iconString = context.getString(R.string.icon_jpn_3);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "た":
                        iconString = context.getString(R.string.icon_jpn_4);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "な":
                        iconString = context.getString(R.string.icon_jpn_5);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "は":
                        iconString = context.getString(R.string.icon_jpn_6);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "ま":
                        iconString = context.getString(R.string.icon_jpn_7);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "や":
                        iconString = context.getString(R.string.icon_jpn_8);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "ら":
                        iconString = context.getString(R.string.icon_jpn_9);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                    case "わ":
                        iconString = context.getString(R.string.icon_jpn_0);
                        iconFont = fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD);
                        break;
                }
            }
        }
        primaryShape.setText(iconString);
        primaryShape.setTypeface(iconFont);
    }

    public void setLabel(String str, Typeface tf) {
        secondaryShape.setText(str);
        secondaryShape.setTypeface(tf);
    }

    public Typeface getTypeface() {
        return primaryShape.getTypeface();
    }

    public void setPopScale(float scale) {
        // With scale 1, the secondary shape gets 4.8 and the primary shape gets 1.6 for a Japanese
        // number-row icon or 1.0 for any other icon.
        secondaryShape.applyStrokeWidth(crackPopScale * scale);
        final Context context = view.getContext();
        String languageCode = prefs.getString(context.getString(R.string.languageCode_key), "en-US");
        boolean isSecondaryIcon = (languageCode != null && languageCode.equals("ja-JP")) &&
                (primaryShape.getText().equals(context.getString(R.string.icon_jpn_1)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_2)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_3)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_4)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_5)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_6)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_7)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_8)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_9)) ||
                        primaryShape.getText().equals(context.getString(R.string.icon_jpn_0)));
        float primaryPopScale = isSecondaryIcon ? 1.6f : 1.0f;
        primaryShape.applyStrokeWidth(scale * primaryPopScale);
    }

    public float getScale() {
        return primaryShape.getAlphaFraction();
    }

    public void setPopped(float brightness, boolean immediate) {
        primaryShape.setAlphaFraction(brightness, immediate);
    }

    private float getCrackScale(){
        return secondaryShape.getAlphaFraction();
    }

    public void setCrack(float brightness, boolean immediate) {
        secondaryShape.setAlphaFraction(brightness, immediate);
    }

    public void setColor(int color) {
        primaryShape.setColor(color);
    }

    public void setTextColor(int color) {
        primaryShape.setShadowColor(color);
    }

    public void setCrackColor(int color) {
        secondaryShape.setColor(color);
    }

    public void setVisible(boolean fakeItEvenIfYouTurnedMeOff){
        primaryShape.setEnabled(fakeItEvenIfYouTurnedMeOff);
    }

    public void setCrackVisible(boolean fakeItEvenIfYouTurnedMeOff){
        secondaryShape.setEnabled(fakeItEvenIfYouTurnedMeOff);
    }

    public void endAnimations() {
        animations.end();
    }

    public void cancelAnimations(){
        animations.cancel();
    }

    /**
     * Reports whether the old set was running before cancelling it. It also strips its listeners
     * so that no stale callbacks fire, and swaps in an empty set for the next build.
     */
    public boolean stopAnimations() {
        boolean wasRunning = animations.isRunning();
        animations.cancel();
        animations.removeAllListeners();
        animations = new AnimatorSet();
        return wasRunning;
    }

    public void onTileSelected(ThemeManager themeManager, int id) {
        // The tile color goes to the secondary shape, and the previous animation is cleared before
        // the full-size pop is built and started.
        int color = themeManager.getTwinkleColor(R.string.colors_tile);
        setCrackColor(color);
        stopAnimations();
        popIn(false, 1.0f, false).start();
    }

    public void pressKey() {
        // Whether an animation was still running becomes the wasNotPressed flag, so a key released
        // mid-animation first snaps back to its popped offset and then falls.
        animateHide(false, stopAnimations(), 1.0f, false).start();
    }

    private ValueAnimator createScaleAnimator(TextDrawable shape, float to){
        return createRangeAnimator(shape, shape.getSpacing(), to);
    }

    private ValueAnimator createAnimator(TextDrawable shape, float to, final boolean isImmediate) {
        // Animates the shape's alpha fraction from its current value, so calling this again while
        // a fade is running continues from where that fade is.
        final float from = shape.getAlphaFraction();
        return createFlaggedAnimator(shape, from, to, isImmediate);
    }

    private ValueAnimator createFlaggedAnimator(TextDrawable shape, float from, float to, final boolean isImmediate) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        final KeyAnimator that = this;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                shape.setAlphaFraction(scale, isImmediate);
                // Invalidates the view of the KeyAnimator that created the animator; when it is
                // built through another instance, that instance's view is the one redrawn.
                that.invalidateView();
            }
        });
        return animator;
    }

    private ValueAnimator createRangeAnimator(TextDrawable shape, float a, float b){
        ValueAnimator animator = ValueAnimator.ofFloat(a, b);
        final KeyAnimator that = this;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                shape.setSpacing(scale);
                that.invalidateView();
            }
        });
        return animator;
    }

    private AnimatorSet createPairAnimator(float primary, float secondary){
        // The secondary shape's spacing always goes to 1.0; only the primary target comes from the
        // arguments.
        return createBothAnimators(primaryShape.getSpacing(), primary, secondaryShape.getSpacing(), 1.0f);
    }

    private AnimatorSet createBothAnimators(float a, float b, float c, float d) {
        AnimatorSet animators = new AnimatorSet();
        animators.playTogether(createRangeAnimator(primaryShape, a, b),
            createRangeAnimator(secondaryShape, c, d));
        return animators;
    }

    public void setPopScales(float secondary, float primary){
        // Sets spacing at once, without animation; the secondary shape is always reset to 1.0
        // whatever the second argument is.
        primaryShape.setSpacing(secondary);
        secondaryShape.setSpacing(1.0f);
    }

    public AnimatorSet popIn(boolean smallSize, float scale, boolean compat) {
        // Negative offset to rise to: the maximum pop size when compat is true, the minimum
        // otherwise, and halved when smallSize is true.
        float popSize = computePopSize(compat, smallSize);
        setCrackVisible(true);
        // On compat layouts only the crack alpha is set and nothing is added to the set, so the
        // returned set may be empty.
        if (DeviceUtils.needsCompatLayout()) {
            setCrack(smallSize ? scale * 0.35f : scale, compat);
            view.invalidate();
        } else {
            // A small pop fades the crack in to 35 percent of scale; for example scale 1.0 gives
            // 0.35.
            ValueAnimator animator = createAnimator(secondaryShape, smallSize ? scale * 0.35f : scale, compat);
            ValueAnimator keyPopAnimator = ValueAnimator.ofFloat(currentValue, popSize);
            final KeyAnimator that = this;
            keyPopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (Float) animation.getAnimatedValue();
                    that.setScale(scale);
                    that.invalidateView();
                }
            });
            AnimatorSet pairAnimator = createPairAnimator(pickScale(smallSize), 1.0f);
            animations.playTogether(pairAnimator, keyPopAnimator, animator);
            // The set duration overrides every child animator: 100 ms in compat mode, 25 ms
            // otherwise.
            animations.setDuration(compat ? 100 : 25);
        }
        return animations;
    }

    public AnimatorSet animateHide(boolean popupVisible, boolean wasNotPressed, float fade, boolean glidingFast) {
        // The key rises to its pop size again only when no popup is showing and the caller signals
        // it; otherwise the fall starts from the current offset.
        boolean needPop = !popupVisible && wasNotPressed;
        float startScale = needPop ? computePopSize(glidingFast, popupVisible) : currentValue;
        // Gliding fast shortens everything: 200 ms instead of 300 ms, so the compat fade takes 66
        // ms or 100 ms after integer division by 3.
        int duration = glidingFast ? 200 : 300;
        setCrackVisible(true);
        if (needPop) {
            setCrack(fade, glidingFast);
            view.invalidate();
        }
        if (DeviceUtils.needsCompatLayout()) {
            ValueAnimator animator = createAnimator(secondaryShape, 0.0f, glidingFast);
            animator.setDuration(duration / 3);
            animations.play(animator);
        } else {
            ValueAnimator animator = createAnimator(secondaryShape, 0.0f, glidingFast);
            animator.setDuration(duration);
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(startScale, 0.0f);
            final KeyAnimator that = this;
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (Float) animation.getAnimatedValue();
                    that.setScale(scale);
                    that.invalidateView();
                }
            });
            scaleAnimator.setDuration(duration);
            // The primary spacing eases back from 1.2 or 1.6 to 1.0 in half the fall time, while
            // the secondary spacing stays at 1.0.
            AnimatorSet pairAnimator = createBothAnimators(pickScale(popupVisible), 1.0f, 1.0f, 1.0f);
            pairAnimator.setDuration(duration / 2);
            animations.playTogether(scaleAnimator, pairAnimator, animator);
        }
        return animations;
    }

    public AnimatorSet animateSimple(boolean glide, float opacity, boolean fade) {
        return animateWithPopup(glide, opacity, fade, 0, 0, null, null);
    }

    public AnimatorSet animateBriefly(boolean glide, float opacity, boolean fade) {
        return animateWithTarget(glide, opacity, fade, null);
    }

    public AnimatorSet animateWithTarget(boolean ungliding, float fade, boolean animate, KeyAnimator animator) {
        setCrackVisible(true);
        if (animate) {
            // When another animator is given, its shapes are faded and its crack is shown instead
            // of this key's crack.
            KeyAnimator self;

            if (animator == null) {
                self = this;
            } else {
                setCrackVisible(false);
                self = animator;
                self.setCrackVisible(true);
            }
            ValueAnimator whiteAnimator = self.createAnimator(self.primaryShape, 0.0f, true).setDuration(66);
            ValueAnimator crackAnimator = self.createAnimator(self.secondaryShape, 0.0f, true).setDuration(66);
            AnimatorSet set = new AnimatorSet();
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(this.currentValue, 0.0f).setDuration(0);
            final KeyAnimator that = this;
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animation) {
                    float dist = (Float) animation.getAnimatedValue();
                    that.setScale(dist);
                    that.invalidateView();
                }
            });
            AnimatorSet pairAnimator = createPairAnimator(1.0f, 1.0f).setDuration(0);
            if (ungliding) {
                set.playTogether(scaleAnimator, pairAnimator);
            } else {
                set.playTogether(createAnimator(primaryShape, fade, true).setDuration(0), scaleAnimator, pairAnimator);
            }
            // Every builder call here refers to set, so the two 66 ms fades run together first and
            // the instant reset of offset and spacing plays after both have finished.
            animations.play(set).after(whiteAnimator).after(crackAnimator);
        } else {
            // Without animation, the crack fades from the given value down to 0 over 200 ms, with
            // the immediate flag false.
            ValueAnimator fadeAnimator = createFlaggedAnimator(secondaryShape, fade, 0.0f, false);
            animations.setDuration(200);
            animations.play(fadeAnimator);
        }
        return animations;
    }

    public AnimatorSet animateWithPopup(boolean glide, float fade, boolean animate, int x, int y, FloatingWindowView floatingWindow, KeyAnimator target) {
        setCrackVisible(true);
        if (animate) {
            // The popup sits one maximum pop size above the key, so with a maximum of 80 and y 300
            // the window is attached at y 220.
            float startY = -FLVars.getMaxPopSize();
            // A key at rest starts its fade-in from fully transparent rather than from whatever
            // alpha was left behind.
            if (this.currentValue == 0.0f) {
                setCrack(0.0f, true);
                setPopped(0.0f, true);
                view.invalidate();
            }
            // target must be non-null whenever floatingWindow is given, because its shapes are
            // shown and scaled and its animators drive the fade-in.
            if (floatingWindow != null) {
                secondaryShape.setEnabled(false);
                target.setVisible(true);
                target.setCrackVisible(true);
                floatingWindow.attach(view.getWindowToken(), x, Math.round(startY + ((float) y)));
                target.setPopScales(pickScale(glide), 1.0f);
                floatingWindow.setVisibility(View.VISIBLE);
                floatingWindow.invalidate();
            } else {
                setVisible(true);
                setPopScales(pickScale(glide), 1.0f);
                setScale(startY);
                target = this;
            }
            // Gliding fades in to half strength instead of full, and both shapes use the set's 100
            // ms duration.
            ValueAnimator animator = target.createAnimator(target.primaryShape, glide ? 0.5f : 1.0f, true);
            ValueAnimator crackAnimator = target.createAnimator(target.secondaryShape, glide ? 0.5f : 1.0f, true);
            animations.playTogether(animator, crackAnimator);
            animations.setDuration(100);
        } else {
            ValueAnimator fadeAnimator = createAnimator(secondaryShape, fade, false);
            animations.play(fadeAnimator);
            animations.setDuration(25);
        }
        return animations;
    }

    public void drawShapes(Canvas canvas) {
        // Order matters: the secondary shape is painted first so that the primary icon covers it.
        secondaryShape.draw(canvas);
        primaryShape.draw(canvas);
    }

    public void setShapeBounds(float left, float top, float right, float bottom) {
        primaryShape.setBoundsRounded(left, top, right, bottom);
        secondaryShape.setBoundsRounded(left, top, right, bottom);
    }

    public boolean hitTest(float x, float y) {
        // Only the primary shape's area counts as a hit.
        return primaryShape.containsPoint(x, y);
    }

    public void reset() {
        primaryShape.reset();
        secondaryShape.reset();
        setPopScales(1.0f, 1.0f);
        view.invalidate();
    }

    /**
     * For example, with a minimum of 40 and a maximum of 80, fast returns -80, while not fast and
     * detached returns -20.
     */
    private static float computePopSize(boolean fast, boolean detached) {
        float min  = FLVars.getMinPopSize();
        float max  = FLVars.getMaxPopSize();
        float result = fast ? max : min;
        return -(result * (detached ? 0.5f : 1.0f));
    }
}
