package com.sylato.fleksy.ui.views.indicators;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.sylato.fleksy.ui.views.widgets.DotView;

import java.util.ArrayList;
import java.util.List;

/**
 * Concentric dots of one colour, one per step. The dots up to the active one are shown, the
 * active one opaque and pulsing, the others faint.
 */
public class PulseDotsView extends ViewGroup {
    private static final int DOT_COUNT = 2;
    private final DotView[] dots = new DotView[DOT_COUNT];
    private float maxScale = 1f;

    public PulseDotsView(Context context, int activeColor) {
        super(context);
        for (int i = DOT_COUNT - 1; i >= 0; i--) {
            dots[i] = new DotView(context, activeColor);
            dots[i].setDotScale(0f);
            addView(dots[i]);
        }
    }

    public final void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public final void bringActiveDotToFront(int index) {
        dots[index].bringToFront();
    }

    /**
     * -1 hides every dot.
     */
    public final void setDotScales(int active) {
        for (int i = 0; i < DOT_COUNT; i++) {
            dots[i].setDotScale(scaleFor(i, active));
            dots[i].setAlpha(i == active ? 1f : 0.3f);
        }
    }

    public final Animator createActiveAnimator(int active) {
        List<Animator> animators = new ArrayList<>();
        for (int i = 0; i < DOT_COUNT; i++) {
            float scale = scaleFor(i, active);
            animators.add(ObjectAnimator.ofFloat(dots[i], View.SCALE_X, scale));
            animators.add(ObjectAnimator.ofFloat(dots[i], View.SCALE_Y, scale));
            animators.add(ObjectAnimator.ofFloat(dots[i], View.ALPHA, i == active ? 1f : 0.3f));
        }
        AnimatorSet move = new AnimatorSet();
        move.playTogether(animators);
        move.setDuration(500);
        if (active < 0 || active >= DOT_COUNT) {
            return move;
        }
        float scale = scaleFor(active, active);
        AnimatorSet pulse = new AnimatorSet();
        pulse.playSequentially(
                ObjectAnimator.ofFloat(dots[active], "dotScale", scale, scale * 1.1f).setDuration(250),
                ObjectAnimator.ofFloat(dots[active], "dotScale", scale * 1.1f, scale).setDuration(250));
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(move, pulse);
        return set;
    }

    public final AnimatorSet createHideAnimator() {
        List<Animator> animators = new ArrayList<>();
        for (DotView dot : dots) {
            animators.add(ObjectAnimator.ofFloat(dot, View.SCALE_X, 0f));
            animators.add(ObjectAnimator.ofFloat(dot, View.SCALE_Y, 0f));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(500);
        return set;
    }

    /**
     * Dot i grows with its step: with two dots, the first fills half the largest size.
     */
    private float scaleFor(int dot, int active) {
        if (active < 0 || dot > active) {
            return 0f;
        }
        return maxScale * (dot + 1) / DOT_COUNT;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (DotView dot : dots) {
            dot.layout(0, 0, right - left, bottom - top);
        }
    }
}
