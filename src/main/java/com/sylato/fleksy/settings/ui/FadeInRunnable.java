/*
 * Starts a tooltip's fade-in by animating the target's alpha up to 1 over 250 ms. The
 * FadeInEndListener it attaches reads tooltip and delayMs from this object to schedule the
 * fade-out.
 */
package com.sylato.fleksy.settings.ui;

import android.animation.ObjectAnimator;
import android.view.View;

final class FadeInRunnable implements Runnable {
    final TooltipView tooltip;
    private View target;
    /**
     * Milliseconds the tooltip stays fully opaque after the fade-in and before the fade-out
     * starts.
     */
    final int delayMs;

    FadeInRunnable(TooltipView tooltipView, View view, int i) {
        tooltip = tooltipView;
        target = view;
        delayMs = i;
    }

    @Override
    public final void run() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "alpha", 1);
        animator.setDuration(250L);
        animator.addListener(new FadeInEndListener(this));
        animator.start();
    }
}
