package com.sylato.fleksy.speedtype;

/**
 * The restart icon of the timer row: starts the round over.
 */
final class RestartTouchListener extends ButtonTouchListener {

    RestartTouchListener(SpeedChallengeActivity activity) {
        super(activity);
    }

    @Override
    void onUp() {
        SpeedChallengeActivity.restartRound(activity);
    }
}
