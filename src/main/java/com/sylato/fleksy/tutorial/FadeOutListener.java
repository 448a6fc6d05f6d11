package com.sylato.fleksy.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Once the progress track has dropped out of sight, it is made transparent.
 */
final class FadeOutListener extends AnimatorListenerAdapter {
    private final TutorialActivity activity;

    FadeOutListener(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.progressTrack.setAlpha(0f);
    }
}
