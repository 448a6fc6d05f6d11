/*
 * Base drawable that keeps one TextPaint whose color and alpha can be set directly or animated.
 * All animations run through one shared AnimatorSet. Each animate call cancels and replaces it,
 * and setColor, setShadowColor, setAlpha and setAlphaFraction cancel it. On each frame the paint
 * is updated and the given View is invalidated. When the bounds change, the subclass's layoutShape
 * runs first, and only then is the stored bounds copy updated.
 */
package com.sylato.fleksy.ui.drawables;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import java.util.ArrayList;

public abstract class AnimatedShapeDrawable extends Drawable {
    protected final TextPaint textPaint;
    private final Rect bounds;
    private int cachedColor;
    /**
     * Last color given to applyColor; applyAlpha reads its alpha when ignoreOld is false.
     */
    private int color;
    private boolean enabled;
    /**
     * Created at field initialization, so the setColor call in the constructor always has a set to
     * cancel.
     */
    private AnimatorSet animatorSet = new AnimatorSet();

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        // newDrawable hands back this same instance, so drawables made from the state share paint,
        // bounds and animations.
        return new Drawable.ConstantState() {
            @Override
            public Drawable newDrawable() {
                return AnimatedShapeDrawable.this;
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }

    public AnimatedShapeDrawable(int color, boolean enabled) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        textPaint = new TextPaint(1);
        bounds = new Rect();
        cachedColor = 0;
        this.color = 0;
        this.enabled = enabled;
        textPaint.setStyle(Paint.Style.FILL);
        setColor(color);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
    }

    public AnimatedShapeDrawable() {
        this(0, true);
    }

    /**
     * Animates from the paint's current color to colors[0] in one segment lasting duration ms;
     * later colors are not read, and an empty array throws.
     */
    public final void animateColor(final int duration, final View view, int... colors) {
        this.animatorSet.cancel();
        this.animatorSet = new AnimatorSet();
        int[] pathEvaluator = new int[2];
        pathEvaluator[0] = this.textPaint.getColor();
        for (int i = 0; i <= 0; i++) {
            pathEvaluator[1] = colors[0];
        }
        ArrayList<Animator> list = new ArrayList<>();
        for (int step = 0; step + 1 < 2; step++) {
            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), pathEvaluator[step], pathEvaluator[1]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // Goes through applyColor rather than setColor, because setColor would cancel
                    // this same animation.
                    AnimatedShapeDrawable.this.applyColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
                    view.invalidate();
                }
            });
            list.add(animator);
        }
        this.animatorSet.setDuration(duration);
        this.animatorSet.playSequentially(list);
        this.animatorSet.start();
    }

    public final void animateAlpha(final int duration, final View view, final float... values) {
        animatorSet.cancel();
        animatorSet = new AnimatorSet();
        // The path starts at the current alpha, then one animator runs per adjacent pair. For
        // example, alpha 255 with values 0.5, 0 gives segments 1.0→0.5 then 0.5→0.
        float[] pathEvaluator = new float[values.length + 1];
        pathEvaluator[0] = getAlphaFraction();
        for (int i = 0; i < values.length; i++) {
            pathEvaluator[i + 1] = values[i];
        }
        ArrayList<Animator> list = new ArrayList<>();
        for (int step = 0; step + 1 < pathEvaluator.length; step++) {
            ValueAnimator animator = ValueAnimator.ofFloat(pathEvaluator[step], pathEvaluator[step + 1]);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // ignoreOld true scales from 255, so the animated fraction maps straight onto
                    // paint alpha.
                    AnimatedShapeDrawable.this.applyAlpha(((Float) valueAnimator.getAnimatedValue()).floatValue(), true);
                    view.invalidate();
                }
            });
            list.add(animator);
        }
        // AnimatorSet.setDuration applies to every child, so each segment takes duration ms; two
        // values take twice that in total.
        animatorSet.setDuration(duration);
        animatorSet.playSequentially(list);
        animatorSet.start();
    }

    private int getCachedColor() {
        return this.cachedColor;
    }

    private void setCachedColor(int cachedColor) {
        this.cachedColor = cachedColor;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // layoutShape runs before this.bounds is updated, so during layout getBoundsRect still
        // returns the previous bounds; ColorButtonDrawable uses that to skip work when nothing
        // changed.
        layoutShape(bounds);
        this.bounds.set(bounds);
    }

    protected abstract void layoutShape(Rect bounds);

    public final Rect getBoundsRect() {
        // Returns the stored field itself, so changing it changes the recorded bounds.
        return this.bounds;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
    }

    public final void setBoundsRounded(float left, float top, float right, float bottom) {
        setBounds(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
    }

    public final void setBoundsF(RectF rectF) {
        setBoundsRounded(rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public final void applyFillStyle(boolean filled) {
        textPaint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
    }

    private void applyStrokeWidth(float width) {
        textPaint.setStrokeWidth(width);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private Paint getPaint() {
        return this.textPaint;
    }

    private int getPaintColor() {
        return this.textPaint.getColor();
    }

    public final void setColor(int color) {
        this.animatorSet.cancel();
        applyColor(color);
    }

    public final void setShadowColor(int color) {
        this.animatorSet.cancel();
        this.textPaint.setShadowLayer(10.0f, 0.0f, 0.0f, color);
    }

    private void applyColor(int color) {
        this.color = color;
        this.textPaint.setColor(color);
    }

    @Override
    public int getAlpha() {
        return this.textPaint.getAlpha();
    }

    @Override
    public void setAlpha(int alpha) {
        this.animatorSet.cancel();
        this.textPaint.setAlpha(alpha);
    }

    public final boolean containsPoint(float x, float y) {
        return new RectF(copyBounds()).contains(x, y);
    }

    public final float getAlphaFraction() {
        return Math.min(1.0f, getAlpha() / 255.0f);
    }

    public final void setAlphaFraction(float fraction, boolean ignoreOld) {
        this.animatorSet.cancel();
        applyAlpha(fraction, ignoreOld);
    }

    private void applyAlpha(float fraction, boolean ignoreOld) {
        // Example: color alpha 128, fraction 0.5 gives 64; with ignoreOld it gives (int)127.5 =
        // 127.
        int alpha = ignoreOld ? 255 : Color.alpha(this.color);
        this.textPaint.setAlpha((int) (alpha * fraction));
    }
}
