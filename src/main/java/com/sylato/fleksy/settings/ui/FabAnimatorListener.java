/*
 * Pushes each frame of a FloatingActionButton color animation into the button's currentColor, then
 * invalidates the button so onDraw repaints it in that color.
 */
package com.sylato.fleksy.settings.ui;

import android.animation.ValueAnimator;

final class FabAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    private FloatingActionButton button;

    FabAnimatorListener(FloatingActionButton fab) {
        button = fab;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        button.currentColor = (int) animator.getAnimatedValue();
        button.invalidate();
    }
}
