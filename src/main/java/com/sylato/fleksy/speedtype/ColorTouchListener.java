package com.sylato.fleksy.speedtype;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * The blue Play / Again button: darker while pressed; on release it starts a round, or after a
 * finished round closes the results.
 */
final class ColorTouchListener implements View.OnTouchListener {
    final SpeedChallengeActivity activity;

    ColorTouchListener(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(Color.rgb(40, 125, 152));
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.rgb(52, 160, 194));
                if (activity.finished) {
                    SpeedChallengeActivity.closeResults(activity);
                } else {
                    SpeedChallengeActivity.restartRound(activity);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(Color.rgb(52, 160, 194));
                break;
        }
        return true;
    }
}
