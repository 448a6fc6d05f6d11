/*
 * This is the middle step of the tooltip show sequence. When the fade-in animation ends, it
 * schedules a FadeOutRunnable on the tooltip's handler after the delayMs of its FadeInRunnable,
 * which keeps the tooltip fully visible for that long.
 */
package com.sylato.fleksy.settings.ui;

import android.animation.Animator;

final class FadeInEndListener implements Animator.AnimatorListener {
    final FadeInRunnable fadeInRunnable;

    FadeInEndListener(FadeInRunnable fadeInRunnable) {
        this.fadeInRunnable = fadeInRunnable;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Posting on the tooltip's own handler lets TooltipView.startFadeOut drop this pending
        // fade-out with removeCallbacksAndMessages.
        fadeInRunnable.tooltip.handler.postDelayed(new FadeOutRunnable(this), fadeInRunnable.delayMs);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
