package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * End of the game panel going out: the scores come back.
 */
final class ChallengeEndAnimatorListener extends AnimatorListenerAdapter {
    final SpeedChallengeActivity activity;

    ChallengeEndAnimatorListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        SpeedChallengeActivity.showStats(activity);
    }
}
