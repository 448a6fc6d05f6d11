package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * End of the timer row coming in: the input field is shown.
 */
final class ResetAnimatorListener extends AnimatorListenerAdapter {
    final SpeedChallengeActivity activity;

    ResetAnimatorListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.inputContainer.setVisibility(View.VISIBLE);
    }
}
