package com.sylato.fleksy.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * As the progress track comes back, it is made opaque again.
 */
final class FadeInListener extends AnimatorListenerAdapter {
    private final TutorialActivity activity;

    FadeInListener(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        activity.progressTrack.setAlpha(1f);
    }
}
