package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * End of the timer row going out: the input field is hidden.
 */
final class SlideInAnimatorListener extends AnimatorListenerAdapter {
    final SpeedChallengeActivity activity;

    SlideInAnimatorListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.inputContainer.setVisibility(View.INVISIBLE);
    }
}
