package com.sylato.fleksy.tutorial;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the page counts as a touch on the screen: the field takes the focus and the
 * tutorial is told.
 */
final class TutorialTouchListener implements View.OnTouchListener {
    private final TutorialActivity activity;

    TutorialTouchListener(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activity.inputField.requestFocus();
            activity.touchController.onScreenTouched();
        }
        return false;
    }
}
