package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * End of the game panel coming in: the field takes the focus and the keyboard shows.
 */
final class HideOnStartAnimatorListener extends AnimatorListenerAdapter {
    final SpeedChallengeActivity activity;

    HideOnStartAnimatorListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.gameInput.requestFocus();
        SpeedChallengeActivity.inputMethodManager.showSoftInput(activity.gameInput, 0);
    }
}
