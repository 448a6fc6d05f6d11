package com.sylato.fleksy.speedtype;

import android.view.MotionEvent;
import android.view.View;

/**
 * The restart icon of the timer row: starts the round over.
 */
final class RestartTouchListener implements View.OnTouchListener {
    final SpeedChallengeActivity activity;

    RestartTouchListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            SpeedChallengeActivity.restartRound(activity);
        }
        return true;
    }
}
