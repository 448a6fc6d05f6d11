package com.sylato.fleksy.speedtype;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * End of the scores coming back: the keyboard stays hidden.
 */
final class KeyboardAnimatorListener extends AnimatorListenerAdapter {
    final SpeedChallengeActivity activity;

    KeyboardAnimatorListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        SpeedChallengeActivity.inputMethodManager.hideSoftInputFromWindow(activity.gameInput.getWindowToken(), 0);
    }
}
