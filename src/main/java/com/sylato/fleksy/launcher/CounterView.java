/*
 * Draws a number centred in the view over three filled circles in one blue colour, each larger and
 * fainter than the one before. setCount moves each circle's radius toward its full or zero size
 * over one second. When the shown number changes, it also fades the old label out, swaps its text
 * and fades it back in. Every animator frame invalidates the view, and onDraw paints the circles
 * in order and the label last so the digit stays on top. onSizeChanged gives the circles and the
 * label their bounds.
 */
package com.sylato.fleksy.launcher;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.AnimatedShapeDrawable;
import com.sylato.fleksy.ui.drawables.TextDrawable;

public class CounterView extends View {
    /**
     * Largest radius of each ring as a fraction of the square's side: in a 200 px square the rings
     * reach 50, 75 and 100 px, and the last one touches the square's edges.
     */
    private final float[] ringScales = new float[] {.25f, .375f, .5f};
    private final class Ring extends AnimatedShapeDrawable {
        private float maxScale;
        /**
         * Current radius as a fraction of the bounds width, between 0 and maxScale; only the
         * animator changes it.
         */
        private float progress = 0;
        private ValueAnimator animator;

        public Ring(float ringScale, float alpha) {
            this.maxScale = ringScale;
            // textPaint comes from AnimatedShapeDrawable; the alpha is set after the colour
            // because Paint.setColor also overwrites alpha.
            textPaint.setColor(getResources().getColor(R.color.flblue));
            textPaint.setAlpha((int) (alpha * 255));
        }

        @Override
        protected void layoutShape(final Rect bounds) {

        }

        public void animateScale(float v) {
            // Cancelling the running animator stops two animations from writing progress at once.
            if (animator != null) {
                animator.cancel();
            }
            // Starting from the current progress lets a retargeted ring continue from where it is
            // instead of jumping.
            animator = ValueAnimator.ofFloat(progress, v * maxScale);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    progress = (float) valueAnimator.getAnimatedValue();
                    CounterView.this.invalidate();
                }
            });
            animator.setDuration(1000);
            animator.start();
        }

        @Override
        public void draw(Canvas canvas) {
            // The centre comes from the label's bounds, which cover the whole view, while the
            // radius comes from the square ring bounds, so the circles stay centred even when the
            // view is not square.
            canvas.drawCircle(countLabel.getBoundsRect().centerX(), countLabel.getBoundsRect().centerY(), getBoundsRect().width() * progress, textPaint);
        }
    }

    private AnimatorSet animatorSet;
    private Ring[] rings = new Ring[3];
    TextDrawable countLabel;

    public CounterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animatorSet = new AnimatorSet();
        countLabel = new TextDrawable();
        countLabel.setColor(getResources().getColor(R.color.flwhite_true));
        countLabel.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        countLabel.setTextSize(getResources().getDimension(com.mixpanel.android.R.dimen.abc_text_size_display_2_material));
        // Opacity of each ring in order; the innermost is fully opaque.
        float[] alphas = new float[] {1f, .3f, .2f};
        for (int i = 0; i < rings.length; ++i) {
            rings[i] = new Ring(ringScales[i], alphas[i]);
        }
    }

    /**
     * Only counts below the number of rings (3) are accepted. Anything else returns false and
     * leaves the view unchanged.
     */
    public boolean setCount(final int count) {
        // A negative count also passes this test: every ring shrinks to zero and the label shows
        // count plus one.
        if (count < rings.length) {
            updateRings(count);
            animateToCount(count);
            return true;
        }
        return false;
    }

    private void animateToCount(final int count) {
        // The label is one above count, so a count of 0 shows 1.
        final String str = Integer.toString(count + 1);
        // Skipping an unchanged label avoids restarting the fade on repeated calls with the same
        // count.
        if (!countLabel.getText().equals(str)) {
            animatorSet.cancel();
            animatorSet = new AnimatorSet();
            // Fades from the label's present alpha, so interrupting an earlier fade continues from
            // its partial value.
            ValueAnimator alpha = ValueAnimator.ofFloat(countLabel.getAlphaFraction(), 0);
            alpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    countLabel.setAlphaFraction(value, false);
                    // The last frame delivers exactly 0, so the text is swapped while the label is
                    // invisible.
                    if (value == 0) {
                        countLabel.setText(str);
                    }
                    invalidate();
                }
            });
            ValueAnimator alphaForward = ValueAnimator.ofFloat(0, 1);
            alphaForward.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    countLabel.setAlphaFraction((float) valueAnimator.getAnimatedValue(), false);
                    invalidate();
                }
            });
            animatorSet.playSequentially(alpha, alphaForward);
            animatorSet.start();
        }
    }

    private void updateRings(int count) {
        for (int i = 0; i < rings.length; ++i) {
            // For count 1, rings 0 and 1 grow to their full scale and ring 2 shrinks to zero.
            rings[i].animateScale(i <= count ? 1 : 0);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        countLabel.setBounds(0, 0, w, h);
        // Square rect
        final int length = Math.min(w, h);
        // Centres the square: a 200 by 300 view gives side 200 and bounds from (0, 50) to (200,
        // 250).
        final float fromX = (w - length) * .5f;
        final float fromY = (h - length) * .5f;
        final float toX = fromX + length;
        final float toY = fromY + length;
        for (Ring ring : rings) {
            ring.setBoundsRounded(fromX, fromY, toX, toY);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Ring ring : rings) {
            ring.draw(canvas);
        }
        countLabel.draw(canvas);
    }
}
