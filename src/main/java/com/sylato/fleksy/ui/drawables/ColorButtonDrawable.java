/*
 * Draws a themed button background under the TextDrawable content, with colors looked up from
 * ThemeManager by resource key. press() sets the pressed state and redraws. release() clears it
 * and, unless compat layout is needed, fades the inner and shade colors back from the press color
 * over 150 ms. While that animator runs, draw uses the animated colors instead of the theme
 * colors. layoutShape rebuilds the inset rect and paths when the bounds change, and draw picks one
 * of two styles from shapeType or the theme's current value.
 */
package com.sylato.fleksy.ui.drawables;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;

public final class ColorButtonDrawable extends TextDrawable {
    private final Paint fillPaint;
    /**
     * Bounds inset by the crack size at the top and by half of it on interior sides; only the
     * 6745516 style draws it.
     */
    private final RectF innerRect;
    /**
     * Rounded body with three small circles; evenOdd decides whether the circles are cut out of
     * the body.
     */
    private final Path outerPath;
    private final Path innerPath;
    /**
     * Two rounded rects differing only at the bottom, filled even-odd so that only the bottom
     * strip shows.
     */
    private final Path borderPath;
    private boolean evenOdd;
    /**
     * 0 means follow ThemeManager.getCurrentColor.
     */
    private int shapeType;
    /**
     * Scratch values that layoutShape overwrites twice during each rebuild.
     */
    private float insetLeft;
    private float insetTop;
    private float insetRight;
    private float insetBottom;
    /**
     * Both animated colors are read only while colorAnimator is running.
     */
    private int animatedInnerColor;
    private int animatedShadeColor;
    /**
     * R.string keys that ThemeManager resolves to colors.
     */
    private int innerColorRes;
    private int pressColorRes;
    private int shadeColorRes;
    private View hostView;
    private ThemeManager colorScheme;
    private boolean pressed;
    private boolean shown;
    private AnimatorSet colorAnimator;
    private View view;

    public ColorButtonDrawable(View view) {
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.innerRect = new RectF();
        this.outerPath = new Path();
        this.innerPath = new Path();
        this.borderPath = new Path();
        this.evenOdd = false;
        this.shapeType = 0;
        this.innerColorRes = R.string.colors_inner_btn;
        this.pressColorRes = R.string.colors_press_btn;
        this.shadeColorRes = R.string.colors_shade_btn;
        this.pressed = false;
        this.shown = false;
        this.colorAnimator = new AnimatorSet();
        this.view = view;
        // Needs a non-null view, since its context is used here.
        this.colorScheme = ThemeManager.getInstance(view.getContext());
        this.fillPaint.setStrokeWidth(0.0f);
    }

    private void setShapeType(int type) {
        this.shapeType = type;
    }

    public final void setView(View view) {
        this.view = view;
    }

    public final void setShown(boolean shown) {
        this.shown = shown;
    }

    public final void setInnerColorRes(int innerColorRes) {
        this.innerColorRes = innerColorRes;
    }

    private void setPressColorRes(int pressColorRes) {
        this.pressColorRes = pressColorRes;
    }

    private void setShadeColorRes(int shadeColorRes) {
        this.shadeColorRes = shadeColorRes;
    }

    public final void press() {
        // Cancelling the animator makes isRunning false, so draw switches to the press color at
        // once.
        this.colorAnimator.cancel();
        this.pressed = true;
        this.view.invalidate();
    }

    public final void release() {
        this.pressed = false;
        this.view.invalidate();
        // Without the animation, pressed=false alone makes getFillColor return the inner color on
        // the next draw.
        if (!DeviceUtils.needsCompatLayout()) {
            this.colorAnimator = new AnimatorSet();
            android.animation.ValueAnimator innerAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), this.colorScheme.getColorWithEffects(this.pressColorRes), this.colorScheme.getColor(this.innerColorRes));
            innerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ColorButtonDrawable.this.animatedInnerColor = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    ColorButtonDrawable.this.view.invalidate();
                }
            });
            android.animation.ValueAnimator shadeAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), this.colorScheme.getColorWithEffects(this.pressColorRes), this.colorScheme.getColor(this.shadeColorRes));
            shadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    ColorButtonDrawable.this.animatedShadeColor = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                    ColorButtonDrawable.this.view.invalidate();
                }
            });
            this.colorAnimator.playTogether(innerAnimator, shadeAnimator);
            // setDuration applies to both children, so both fades end together after 150 ms.
            this.colorAnimator.setDuration(150L);
            this.colorAnimator.start();
        }
    }

    public final void setEvenOdd(boolean evenOdd) {
        this.evenOdd = evenOdd;
    }

    private void setInsets(float left, float top, float right, float bottom) {
        this.insetLeft = left;
        this.insetTop = top;
        this.insetRight = right;
        this.insetBottom = bottom;
    }

    private int getFillColor() {
        // Order of precedence: running fade, then press color, then the plain inner color.
        return this.colorAnimator.isRunning() ? this.animatedInnerColor : this.pressed ? this.colorScheme.getColorWithEffects(this.pressColorRes) : this.colorScheme.getColor(this.innerColorRes);
    }

    private int getShadeColor() {
        return this.colorAnimator.isRunning() ? this.animatedShadeColor : this.colorScheme.getColor(this.shadeColorRes);
    }

    @Override
    public final void draw(Canvas canvas) {
        // When disabled or hidden, no background is drawn, but super.draw still runs.
        if (isEnabled() && this.shown) {
            // A shape type of 0 falls back to the theme's current style
            int drawableColor = this.shapeType == 0 ? ThemeManager.getCurrentColor() : this.shapeType;
            switch (drawableColor) {
                case 806342:
                    this.outerPath.setFillType(this.evenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                    this.fillPaint.setColor(getFillColor());
                    canvas.drawPath(this.outerPath, this.fillPaint);
                    // While pressed, fillPaint keeps the press color, so innerPath and borderPath
                    // are drawn in it too.
                    if (!this.pressed) {
                        this.fillPaint.setColor(this.colorAnimator.isRunning() ? this.animatedShadeColor : this.colorScheme.getColor(this.shadeColorRes));
                    }
                    if (this.evenOdd) {
                        canvas.drawPath(this.innerPath, this.fillPaint);
                    }
                    canvas.drawPath(this.borderPath, this.fillPaint);
                    break;
                // Fills the whole bounds with the border color, then covers it with innerRect, so
                // only the inset strips show the border; other style values draw no background.
                case 6745516:
                    this.fillPaint.setColor(this.colorScheme.getColor(R.string.colors_border_btn));
                    canvas.drawRect(copyBounds(), this.fillPaint);
                    this.fillPaint.setColor(getFillColor());
                    canvas.drawRect(this.innerRect, this.fillPaint);
                    break;
            }
        }
        super.draw(canvas);
    }

    @Override
    protected final void layoutShape(Rect rect) {
        super.layoutShape(rect);
        // getBoundsRect still holds the old bounds here, so identical bounds skip the rebuild.
        if (this.colorScheme != null && !getBoundsRect().equals(rect)) {
            // Keys touching x=0 or the screen's right edge get no side inset. With crack 8,
            // interior keys are inset 4 on each side and 8 on top.
            setInsets(rect.left == 0 ? 0.0f : FLVars.getCrackSize() / 2, FLVars.getCrackSize(), rect.right == DeviceUtils.getScreenWidth(this.view.getContext()) ? 0.0f : FLVars.getCrackSize() / 2, 0.0f);
            this.innerRect.set(rect.left + this.insetLeft, rect.top + this.insetTop, rect.right - this.insetRight, rect.bottom);
            // With crack 8, the sides and bottom are inset 2.8 and the top 6.
            setInsets(FLVars.getCrackSize() * 0.35f, (FLVars.getCrackSize() / 2) * 1.5f, FLVars.getCrackSize() * 0.35f, FLVars.getCrackSize() * 0.35f);
            RectF rectF = new RectF(rect.left + this.insetLeft, rect.top + this.insetTop, rect.right - this.insetRight, rect.bottom - this.insetBottom);
            float min = Math.min(rectF.height(), rectF.width());
            // Example: rectF 120×80 gives height 2, spacing 6, min 80 and cornerRadius 4.
            float height = rectF.height() / 40.0f;
            float spacing = 3.0f * height;
            // A 2·height square centered one spacing left of center-x and 10% down. The three
            // circles then sit at center-x minus spacing, at center-x and at center-x plus
            // spacing.
            RectF rectF2 = new RectF(rectF.left + ((rectF.width() * 0.5f) - height) - spacing, rectF.top + ((rectF.height() * 0.1f) - height), (rectF.right - (rectF.width() * 0.5f)) + height - spacing, rectF.bottom - (rectF.height() * 0.9f) + height);
            this.outerPath.reset();
            float cornerRadius = min / 20.0f;
            // Body stops height above the bottom, leaving the strip that borderPath fills.
            this.outerPath.addRoundRect(new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom - height), cornerRadius, cornerRadius, Path.Direction.CW);
            for (int i = 0; i < 3; i++) {
                this.outerPath.addArc(new RectF(rectF2.left + (i * spacing), rectF2.top, (i * spacing) + rectF2.right, rectF2.bottom), 0.0f, 360.0f);
            }
            this.outerPath.close();
            this.innerPath.reset();
            for (int i = 0; i < 3; i++) {
                this.innerPath.addArc(new RectF(rectF2.left + (i * spacing), rectF2.top, (i * spacing) + rectF2.right, rectF2.bottom), 180.0f, 180.0f);
                // Upper halves of each circle and of a copy squeezed by a fifth of its height;
                // even-odd leaves crescents between them.
                this.innerPath.addArc(new RectF(rectF2.left + (i * spacing), rectF2.top + (rectF2.height() / 5.0f), (i * spacing) + rectF2.right, rectF2.bottom - (rectF2.height() / 5.0f)), 180.0f, 180.0f);
            }
            this.innerPath.setFillType(Path.FillType.EVEN_ODD);
            this.innerPath.close();
            this.borderPath.reset();
            this.borderPath.addRoundRect(new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom - height), cornerRadius, cornerRadius, Path.Direction.CW);
            this.borderPath.addRoundRect(new RectF(rectF.left, rectF.top, rectF.right, rectF.bottom), cornerRadius, cornerRadius, Path.Direction.CW);
            this.borderPath.setFillType(Path.FillType.EVEN_ODD);
            this.borderPath.close();
        }
    }

    @Override
    public final void reset() {
        // Repeats cancel and end until the set stops running, then clears the pressed flag without
        // invalidating.
        while (this.colorAnimator.isRunning()) {
            this.colorAnimator.cancel();
            this.colorAnimator.end();
        }
        this.pressed = false;
    }
}
