package com.sylato.fleksy.speedtype;

import android.view.MotionEvent;
import android.view.View;

/**
 * The goal icon of the timer row: leaves the round and goes back to the scores.
 */
class ButtonTouchListener implements View.OnTouchListener {
    final SpeedChallengeActivity activity;

    ButtonTouchListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onUp();
        }
        return true;
    }

    void onUp() {
        SpeedChallengeActivity.closeResults(activity);
    }
}
