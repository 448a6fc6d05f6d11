package com.sylato.fleksy.speedtype;

import java.util.Locale;
import java.util.TimerTask;

/**
 * Ticks every 10 ms while a round runs: adds to the elapsed time, shows it, and moves the goal to
 * the next slower tier once a tier's time has passed.
 */
final class GameTimerTask extends TimerTask {
    final SpeedChallengeActivity activity;

    GameTimerTask(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.started || activity.finished) {
                    return;
                }
                activity.elapsed += 0.01;
                activity.timerText.setText(String.format(Locale.US, "%05.2f", activity.elapsed));
                if (activity.currentTier != null && activity.elapsed > activity.currentTier.value) {
                    activity.currentTier = activity.currentTier.next;
                    if (activity.currentTier != null) {
                        activity.playIcon.setImageBitmap(activity.bitmapCache.get(activity.currentTier.imageFileName(false)));
                        activity.bestScore = activity.currentTier.value;
                        activity.scoreText.setText(Double.toString(activity.bestScore));
                    } else {
                        activity.playIcon.setImageBitmap(activity.bitmapCache.get("medal01.png"));
                        SpeedChallengeActivity.markRoundOver(activity);
                    }
                }
            }
        });
    }
}
