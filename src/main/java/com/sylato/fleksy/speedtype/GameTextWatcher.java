package com.sylato.fleksy.speedtype;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * The first typed character starts the round; every change is checked against the sample text.
 */
final class GameTextWatcher implements TextWatcher {
    final SpeedChallengeActivity activity;

    GameTextWatcher(SpeedChallengeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the field (as resetGame does) must not start a round.
        SpeedChallengeActivity.startRound(activity, s.length() == 0);
        SpeedChallengeActivity.checkTypedText(activity, s.toString());
    }
}
