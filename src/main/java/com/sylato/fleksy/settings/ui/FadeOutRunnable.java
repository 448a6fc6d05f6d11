/*
 * Final delayed step of the tooltip sequence: starts the tooltip's fadeAnimator, reached through
 * the listener chain, so showThenFadeOut must already have created it.
 */
package com.sylato.fleksy.settings.ui;

final class FadeOutRunnable implements Runnable {
    private FadeInEndListener listener;

    FadeOutRunnable(FadeInEndListener fadeInEndListener) {
        listener = fadeInEndListener;
    }

    @Override
    public final void run() {
        listener.fadeInRunnable.tooltip.fadeAnimator.start();
    }
}
