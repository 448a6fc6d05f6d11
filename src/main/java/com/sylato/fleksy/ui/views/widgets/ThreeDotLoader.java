/*
 * A square FrameLayout that stacks three concentric DotViews of one color with alphas 1, 0.3 and
 * 0.2. Dot 2 fills the square, dot 1 is inset by an eighth and dot 0 by a quarter. Private
 * builders return AnimatorSets without starting them: a staggered shrink, a grow step that reveals
 * dots up to an index, and an alpha pulse. dotScale is the full size that grow steps reach.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public final class ThreeDotLoader extends FrameLayout {
    private DotView[] dots;
    private float[] dotAlphas;
    private float dotScale;
    private int selectedIndex;

    public ThreeDotLoader(Context context, int dotColor) {
        super(context);
        this.dots = new DotView[3];
        this.dotScale = 1f;
        // Index-matched to dots: dot 0 is opaque, dot 1 is 0.3 and dot 2 is 0.2, and the pulse
        // animation swings around these values.
        this.dotAlphas = new float[] {1f, 0.3f, 0.2f};
        int index;
        for(index = 0; index < 3; ++index) {
            this.dots[index] = new DotView(context, dotColor);
            this.dots[index].setAlpha(this.dotAlphas[index]);
            this.addView(this.dots[index]);
        }

        this.setFocusable(false);
        this.setClickable(false);
        // The layout draws nothing itself; its child dots still draw.
        this.setWillNotDraw(true);
        // 17 is Gravity.CENTER.
        this.setForegroundGravity(17);
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Takes the smaller of the two sizes, using the other if that one is 0: 100×300 gives 100,
        // and 200×0 gives 200. The children are not measured here, because onLayout places them
        // directly.
        int size = width > height ? (height > 0 ? height : width) : (width > 0 ? width : height);
        this.setMeasuredDimension(size, size);
    }

    private void bringDotToFront(int index) {
        if(index >= 0 && index < 3) {
            this.dots[index].bringToFront();
        }
    }

    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(changed) {
            float width = ((float)this.getWidth());
            // Uses the width for both axes and relies on the square measure. At width 80, dot 2
            // spans 0–80, dot 1 spans 10–70 and dot 0 spans 20–60.
            this.dots[2].layout(0, 0, ((int)width), ((int)width));
            this.dots[1].layout(((int)(width / 8f)), ((int)(width / 8f)), ((int)(width * 7f / 8f)), ((int)(width * 7f / 8f)));
            this.dots[0].layout(((int)(width / 4f)), ((int)(width / 4f)), ((int)(width * 3f / 4f)), ((int)(width * 3f / 4f)));
        }
    }

    private void setBaseScale(float baseScale) {
        this.dotScale = baseScale;
    }

    private void layoutDots() {
        float width = ((float)this.getWidth());
        this.dots[2].layout(0, 0, ((int)width), ((int)width));
        this.dots[1].layout(((int)(width / 8f)), ((int)(width / 8f)), ((int)(width * 7f / 8f)), ((int)(width * 7f / 8f)));
        this.dots[0].layout(((int)(width / 4f)), ((int)(width / 4f)), ((int)(width * 3f / 4f)), ((int)(width * 3f / 4f)));

    }

    /**
     * Dots below selectedIndex are shown at dotScale and the rest are hidden at scale 0;
     * selectedIndex 2 shows dots 0 and 1 and hides dot 2.
     */
    private void scaleDotsUpTo(int selectedIndex) {
        int index = 0;
        while(index < 3) {
            float newScale = index < selectedIndex ? this.dotScale : 0f;
            this.dots[index].setScaleX(newScale);
            this.dots[index].setScaleY(newScale);
            ++index;
        }
    }

    private AnimatorSet createShrinkAnimator() {
        AnimatorSet shrinkAnimation = new AnimatorSet();
        ArrayList shrinkAnimationSet = new ArrayList();
        int duration = 800;
        int index;
        // Durations fall by 20% per dot, 800, 640 and 512 ms, and all play together, so the
        // largest dot shrinks fastest and dot 0 finishes last.
        for(index = 0; index < 3; ++index) {
            AnimatorSet dotAnimation = new AnimatorSet();
            DotView dot = this.dots[index];
            // A single target value animates from the property's current value to 0.
            dotAnimation.playTogether(new Animator[] {ObjectAnimator.ofFloat(dot, "scaleX", new float[] {0f}), ObjectAnimator.ofFloat(dot, "scaleY", new float[] {0f})});
            dotAnimation.setDuration(((long)duration));
            duration = ((int)(((float)duration) * 0.80f));
            shrinkAnimationSet.add(dotAnimation);
        }

        shrinkAnimation.playTogether(((Animator[])shrinkAnimationSet.toArray(new AnimatorSet[shrinkAnimationSet.size()])));
        return shrinkAnimation;
    }

    /**
     * Grows the dot at offset to dotScale over 750 ms. Earlier dots are set to dotScale at once
     * and later dots to 0. An offset outside 0–2 adds no animator and returns null: 3 or more sets
     * all dots visible, and a negative offset hides them all.
     */
    private AnimatorSet createSequenceAnimator(int offset) {
        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList animatorSets = new ArrayList();
        int index = 0;
        while(index < 3) {
            AnimatorSet dotAnimation = new AnimatorSet();
            DotView dot = this.dots[index];
            if(index == offset) {
                dotAnimation.playTogether(new Animator[] {ObjectAnimator.ofFloat(dot, "scaleX", new float[] {this.dotScale}), ObjectAnimator.ofFloat(dot, "scaleY", new float[] {this.dotScale})});
                dotAnimation.setDuration(750);
                animatorSets.add(dotAnimation);
            }
            else {
                dot.setScaleX(index < offset ? this.dotScale : 0f);
                dot.setScaleY(index < offset ? this.dotScale : 0f);
            }

            ++index;
        }

        if(animatorSets.size() <= 0) {
            animatorSet = null;
            return animatorSet;
        }

        animatorSet.playSequentially(((Animator[])animatorSets.toArray(new AnimatorSet[animatorSets.size()])));
        return animatorSet;
    }

    /**
     * Each dot's alpha goes from half its base to full and back over 3000 ms, so dot 1 runs 0.15 →
     * 0.3 → 0.15. With repeat, the animation loops indefinitely.
     */
    private AnimatorSet createPulseAnimator(boolean repeat) {
        AnimatorSet animatorSet = new AnimatorSet();
        Animator[] animators = new Animator[3];

        int index = 0;

        while(index < 3) {
            ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(this.dots[index], "alpha", new float[] {this.dotAlphas[index] * 0.5f, this.dotAlphas[index], this.dotAlphas[index] * 0.5f});
            alphaAnimation.setDuration(3000);
            if(repeat) {
                alphaAnimation.setRepeatCount(ObjectAnimator.INFINITE);
            }

            animators[index] = alphaAnimation;
            ++index;
        }
        animatorSet.playTogether(animators);
        return animatorSet;
    }
}
