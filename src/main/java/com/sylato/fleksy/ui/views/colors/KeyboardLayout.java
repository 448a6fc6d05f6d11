/*
 * Draws the keyboard background and its home-row drawable, and runs the animations that move, fade
 * and recolor them. Each animator or setter only changes a field (fadeFactor, bitmapAlpha,
 * gradientColors) or state inside homeRow and then calls invalidate. onDraw reads that state to
 * paint the background gradient, an optional theme bitmap and the shifted home row. While
 * colorAnimator runs, its listeners own gradientColors; otherwise onDraw reloads the colors from
 * the theme on every draw. The animate* methods return animators the caller must start, whereas
 * setColors, landscape updateHomeRowStyle and fadeOutHomeRow start their own.
 */
package com.sylato.fleksy.ui.views.colors;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.CrackDrawable;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

import java.util.Arrays;

public final class KeyboardLayout extends RelativeLayout {
    private final Paint paint;
    /**
     * cancelAnimations and fadeOutHomeRow replace this with a fresh set, so a reference a caller
     * keeps can go stale.
     */
    public AnimatorSet homeRowFadeAnimator;
    /**
     * Scales the theme bitmap's alpha in onDraw; updateHomeRowStyle sets it to 0.2 in portrait and
     * to the theme's alpha otherwise.
     */
    private float bitmapAlpha;
    /**
     * Also multiplies the bitmap alpha; it is 1 when the keyboard is fully shown and 0.5 when it
     * is hidden, per setProgress and animateVisibility.
     */
    private float fadeFactor;
    /**
     * Starts empty, so the first animateColors call assigns colors directly instead of animating.
     */
    private int[] gradientColors;
    private CrackDrawable homeRow;
    private final Rect bounds;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
     * would be collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;
    private KeyboardController settings;
    private ThemeManager theme;
    private AnimatorSet colorAnimator;

    public KeyboardLayout(Context context, KeyboardController settings) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.homeRowFadeAnimator = new AnimatorSet();
        this.bitmapAlpha = 0f;
        this.fadeFactor = 1f;
        this.gradientColors = new int[0];
        this.bounds = new Rect();
        this.colorAnimator = new AnimatorSet();

        if (DeviceUtils.isSdkAbove(20)) {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        this.settings = settings;

        final KeyboardLayout self = this;
        this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // When the home-row preference changes, the home row is restyled with the
                // controller's title color and redrawn; any other key is ignored.
                if (key.equals(self.getContext().getString(R.string.homerow_key))) {
                    self.updateHomeRowStyle(settings.getTitleColorRes());
                    self.invalidate();
                }
            }
        };

        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this.prefListener);
        // A ViewGroup skips onDraw by default; without this neither the background nor the home
        // row would paint.
        setWillNotDraw(false);
        setClipChildren(false);
        setClipToPadding(false);
        this.theme = ThemeManager.getInstance(context);
        this.homeRow = new CrackDrawable();
        setId(R.id.keyboardLayout);
    }

    public final AnimatorSet animateVisibility(boolean keyboardShown, float keyboardHeight) {
        AnimatorSet animatorSet = new AnimatorSet();

        final KeyboardLayout self = this;
        // The start value is whatever homeRow.getCachedColor() returns. The end is 0 when showing
        // and -keyboardHeight when hiding, so hiding a 600 px keyboard animates towards -600.
        float translationStart = this.homeRow.getCachedColor();
        float translationEnd = keyboardShown ? 0.0f : -keyboardHeight;

        ValueAnimator translationAnimator = ValueAnimator.ofFloat(translationStart, translationEnd);
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.homeRow.setTranslation(((Float) valueAnimator.getAnimatedValue()).floatValue());
                self.invalidate();
            }
        });

        // The fade ends at 1 when shown and 0.5 when hidden, the same values setProgress gives for
        // progress 1 and 0.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(this.fadeFactor, keyboardShown ? 1f : 0.5f);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.fadeFactor = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                self.invalidate();
            }
        });

        // Both animators run together with the default duration, and the set is returned
        // unstarted.
        animatorSet.playTogether(translationAnimator, alphaAnimator);
        return animatorSet;
    }

    public final AnimatorSet animateBounce() {
        AnimatorSet animatorSet = new AnimatorSet();

        final KeyboardLayout self = this;
        float initialTranslation = this.homeRow.getCachedColor();
        // The home row moves out by the candybar size and back, so start 0 with size 40 gives 0 →
        // 40 → 0. The fade dips to 0.6 and returns, so both values end where they began.
        ValueAnimator translationAnimator = ValueAnimator.ofFloat(initialTranslation, initialTranslation + FLVars.getCandybarSize(false), initialTranslation);
        translationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.homeRow.setTranslation(((Float) valueAnimator.getAnimatedValue()).floatValue());
                self.invalidate();
            }
        });

        float initialFade = this.fadeFactor;
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(initialFade, 0.6f, initialFade);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.fadeFactor = ((Float) valueAnimator.getAnimatedValue()).floatValue();
                self.invalidate();
            }
        });

        animatorSet.playTogether(translationAnimator, alphaAnimator);
        return animatorSet;
    }

    public final void setProgress(float progress, float extraHeight) {
        // Both values are linear in progress. With extraHeight 300, progress 0 gives translation
        // -300 and fade 0.5, progress 0.5 gives -150 and 0.75, and progress 1 gives 0 and 1.
        float translation = -extraHeight * (1.0f - progress);
        this.homeRow.setTranslation(translation);
        this.fadeFactor = 0.5f * progress + 0.5f;
        invalidate();
    }

    public final void resetLayout() {
        // Puts the home row at its shown position and full fade, then sizes the view to match
        // parent width (-1) and the controller's computed keyboard height.
        setProgress(1.0f, 0.0f);
        setLayoutParams(new FrameLayout.LayoutParams(-1, this.settings.computeKeyboardHeight()));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // The paint is reused across draws, so the alpha and shader left by the last bitmap or
        // gradient draw are reset first.
        this.paint.setAlpha(255);
        this.paint.setShader(null);

        int[] colors;
        // While colors animate, the listeners write into gradientColors and it is drawn as is.
        // Otherwise the theme's current colors are reloaded and stored, which gives animateColors
        // an up-to-date starting point.
        if (this.colorAnimator.isRunning()) {
            colors = this.gradientColors;
        } else {
            this.gradientColors = this.theme.getGhostColors(this.settings.isPortrait(), this.settings.isTextKeyboard());
            colors = this.gradientColors;
        }

        int bottomInset = this.settings.getSuggestionBarHeight();

        // With no colors the paint keeps its last color, and one color paints solid. Two or more
        // form a vertical gradient, evenly spaced because positions is null, from the top of the
        // drawn area to bounds.bottom.
        if (colors.length > 0) {
            if (colors.length < 2) {
                this.paint.setColor(colors[0]);
            } else {
                LinearGradient gradient = new LinearGradient(0.0f, (float) (this.bounds.top - bottomInset), 0.0f, (float) this.bounds.bottom, colors, null, Shader.TileMode.CLAMP);
                this.paint.setShader(gradient);
            }
        }

        // The rect reaches the suggestion bar height above bounds.top: with bounds.top 40 and a
        // bar height of 100 it starts at y = -60.
        canvas.drawRect((float) this.bounds.left, (float) (this.bounds.top - bottomInset), (float) this.bounds.right, (float) this.bounds.bottom, this.paint);

        if (this.theme.isTranslucent()) {
            // Both factors scale the bitmap alpha, e.g. 0.2 × 255 × 0.5 = 25.5, which is truncated
            // to 25.
            this.paint.setAlpha((int) (this.bitmapAlpha * 255.0f * this.fadeFactor));
            // The bitmap rect is widened by half the bar height on each side and spans the same
            // height as the gradient rect.
            Rect dst = new Rect(this.bounds.left - (bottomInset / 2), this.bounds.top - bottomInset, this.bounds.right + (bottomInset / 2), this.bounds.bottom);
            canvas.drawBitmap(this.theme.getBackgroundBitmap(), null, dst, this.paint);
        }

        // Drawn last so the home row sits over the background and the bitmap.
        this.homeRow.drawShifted(canvas, bottomInset);
    }

    private int[] getCurrentColors() {
        int[] colors;
        if (this.colorAnimator.isRunning()) {
            colors = this.gradientColors;
        } else {
            this.gradientColors = this.theme.getGhostColors(this.settings.isPortrait(), this.settings.isTextKeyboard());
            colors = this.gradientColors;
        }
        return colors;
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBounds(w, h);
    }

    /**
     * Does nothing while width or height is still 0; onSizeChanged updates the bounds once the
     * view has a size.
     */
    public final void relayout() {
        int width = getWidth();
        int height = getHeight();
        if (width > 0 && height > 0) {
            updateBounds(width, height);
            invalidate();
        }
    }

    private void updateBounds(int width, int height) {
        // The background starts at the controller's bottom inset, and the home row fills the last
        // FLVars.getKeyboardSize() pixels, so a height of 800 with size 600 places it at 200..800.
        this.bounds.set(0, this.settings.getBottomInset(), width, height);
        this.homeRow.setBounds(0, height - FLVars.getKeyboardSize(), width, height);
        // Passes the theme a rect at the origin, as wide as the view and as tall as the area below
        // bounds.top.
        this.theme.getBackgroundRect(new Rect(0, 0, width, height - this.bounds.top));
    }

    public final void updateHomeRowStyle(int colorRes) {
        // Portrait uses a fixed 0.2 bitmap alpha and 0 as the second home-row color. Landscape
        // also starts the theme's radiate animation and animates the gradient to the ghost colors.
        // It then picks the second color from the sound setting.
        if (this.settings.isPortrait()) {
            this.bitmapAlpha = 0.2f;
            this.homeRow.setColors(this.theme.getColor(colorRes), 0);
        } else {
            this.theme.animateRadiate(this);
            animateColors(this.theme.getGhostColors(this.settings.isPortrait(), this.settings.isTextKeyboard()));
            this.bitmapAlpha = this.theme.getAlpha();
            this.homeRow.setColors(this.theme.getColor(colorRes), this.theme.getColor(this.settings.isSoundEnabled() ? R.string.colors_homerow : R.color.invisible));
        }
    }

    public final void setColors(int... colors) {
        // The theme colors change first so that getGhostColors returns the new set as the
        // animation target.
        this.theme.setColors(colors);
        animateColors(this.theme.getGhostColors(this.settings.isPortrait(), this.settings.isTextKeyboard()));
    }

    private void animateColors(int... colors) {
        // Cancelling leaves gradientColors at their partly blended values, so a new animation
        // starts from what is on screen.
        this.colorAnimator.cancel();

        // Animates only when there are colors to start from, the target differs and the theme
        // needs no refresh; otherwise the new colors are assigned at once.
        if (this.gradientColors.length > 0 && !Arrays.equals(colors, this.gradientColors) && !this.theme.isRefreshNeeded()) {
            this.colorAnimator = new AnimatorSet();
            // An empty target leaves gradientColors unchanged, with an empty, unstarted
            // colorAnimator in place.
            if (colors.length > 0) {
                // Arrays of different lengths are padded by repeating each one's last entry: old
                // [A, B, C] to new [X, Y] animates A→X, B→Y and C→Y, leaving three colors.
                int len = Math.max(this.gradientColors.length, colors.length);
                ValueAnimator[] animators = new ValueAnimator[len];
                int[] oldColors = this.gradientColors;
                // The listeners fill this new array by index, while oldColors keeps the start
                // values read in the loop.
                this.gradientColors = new int[len];
                for (int i = 0; i < len; i++) {
                    final int index = i;
                    Object start = Integer.valueOf(oldColors[Math.min(i, oldColors.length - 1)]);
                    Object end = Integer.valueOf(colors[Math.min(i, colors.length - 1)]);
                    ValueAnimator changeColor = ValueAnimator.ofObject(new ArgbEvaluator(), start, end);
                    final KeyboardLayout self = this;
                    changeColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int color = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                            self.gradientColors[index] = color;
                            self.invalidate();
                        }
                    });
                    animators[i] = changeColor;
                }
                this.colorAnimator.playTogether(animators);
                // All entries blend together over 500 ms, and each listener invalidates on every
                // frame.
                this.colorAnimator.setDuration(500);
                this.colorAnimator.start();
            }
        } else {
            this.gradientColors = colors;
        }
    }

    private void setHomeRowProgress(float progress) {
        this.homeRow.applyStrokeWidth(progress);
    }

    public final int getSwipeColor(int colorRes) {
        // Fills the home row gradient with the theme's swipe color and returns that color.
        int color = this.theme.getColor(R.string.colors_swipe);
        this.homeRow.fillGradient(color);
        return color;
    }

    public final void cancelAnimations(boolean cancel) {
        // cancel stops at the current value, while end jumps to the final value. Either way the
        // listeners are then dropped and a fresh set replaces the old one.
        if (cancel) {
            this.homeRowFadeAnimator.cancel();
        } else {
            this.homeRowFadeAnimator.end();
        }
        this.homeRowFadeAnimator.removeAllListeners();
        this.homeRowFadeAnimator = new AnimatorSet();
    }

    public final void updateHomeRowColors(int colorRes) {
        // Skipped while a fade runs, so a color update cannot overwrite the fade partway through.
        if (!this.homeRowFadeAnimator.isRunning()) {
            this.homeRow.setCachedColor(this.theme.getColor(colorRes));
            this.homeRow.applyColor(this.theme.getColor(colorRes));
        }
    }

    public final void resetHomeRow() {
        // Fill 0 is fully transparent, the same color fadeOutHomeRow ends on.
        this.homeRow.fillGradient(0);
        invalidate();
    }

    public final void fadeOutHomeRow(int colorRes) {
        this.homeRowFadeAnimator.removeAllListeners();
        this.homeRowFadeAnimator = new AnimatorSet();

        final KeyboardLayout self = this;
        // Blends from the home row's base color to 0 (transparent) over 300 ms, filling the
        // gradient on each frame.
        ValueAnimator fadeAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Integer.valueOf(self.homeRow.getBaseColor()), 0).setDuration(300);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                int color = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                self.homeRow.fillGradient(color);
                self.invalidate();
            }
        });

        this.homeRowFadeAnimator.play(fadeAnimator);
        this.homeRowFadeAnimator.start();
    }

    public final ValueAnimator animateHomeRowRange(float start, float end, int duration) {
        // Marks the home row inactive and animates only offsetX. animateHomeRowWidth instead sets
        // it active, pins offsetX at 0.5 and animates offsetY; both return unstarted.
        this.homeRow.active = false;

        final KeyboardLayout self = this;
        ValueAnimator animator = ValueAnimator.ofFloat(start, end).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.homeRow.setOffsetX(((Float) valueAnimator.getAnimatedValue()).floatValue());
                self.invalidate();
            }
        });
        return animator;
    }

    public final ValueAnimator animateHomeRowWidth(float start, float end, int duration) {
        this.homeRow.active = true;

        final KeyboardLayout self = this;
        ValueAnimator animator = ValueAnimator.ofFloat(start, end).setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.homeRow.setOffsetX(0.5f);
                self.homeRow.setOffsetY(((Float) valueAnimator.getAnimatedValue()).floatValue());
                self.invalidate();
            }
        });
        return animator;
    }

    public final ValueAnimator animateHomeRowColor(boolean reverse, int duration, int startColor, int endColor) {
        // Writes each blended color as the cached color, whereas animateHomeRowAlpha applies it
        // through applyColor.
        ValueAnimator animator = createColorAnimator(reverse, duration, startColor, endColor);

        final KeyboardLayout self = this;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.homeRow.setCachedColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
                self.invalidate();
            }
        });
        return animator;
    }

    public final ValueAnimator animateHomeRowAlpha(boolean reverse, int duration, int startColor, int endColor) {
        ValueAnimator animator = createColorAnimator(reverse, duration, startColor, endColor);

        final KeyboardLayout self = this;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                self.homeRow.applyColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
                self.invalidate();
            }
        });
        return animator;
    }

    // With reverse set, the animation runs longer and starts after a short delay
    private static ValueAnimator createColorAnimator(boolean reverse, int duration, int startColor, int endColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), Integer.valueOf(startColor), Integer.valueOf(endColor));
        if (reverse) {
            // For duration 300, reverse gives 600 ms after a 50 ms delay, and otherwise 200 ms
            // with no delay. Integer division truncates, so duration 100 gives 66 ms, or a 16 ms
            // delay in reverse.
            animator.setDuration((long) (2 * duration));
        } else {
            animator.setDuration((long) ((2 * duration) / 3));
        }
        animator.setStartDelay(reverse ? (long) (duration / 6) : 0);
        return animator;
    }
}
