package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * End of the scores sliding out: the game panel slides in.
 */
final class ToggleAnimatorListener extends AnimatorListenerAdapter {
    final SpeedChallengeActivity activity;
    final boolean statsShow;

    ToggleAnimatorListener(SpeedChallengeActivity activity, boolean statsShow) {
        this.activity = activity;
        this.statsShow = statsShow;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (!statsShow) {
            activity.slideGamePanel(true);
        }
    }
}
