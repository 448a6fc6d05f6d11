/*
 * Turns touches on a label into tinting and closing the upgrade screen. Pressing down calls
 * applyNormalColor. Lifting calls applyPressedColor, then finishes the activity. A cancel calls
 * applyPressedColor without finishing.
 */
package com.sylato.fleksy.settings.activities;

import android.view.MotionEvent;
import android.view.View;

final class UpgradeTouchListener2 implements View.OnTouchListener {
    private UpgradeActivity activity;
    private TintedLabel touchController;

    UpgradeTouchListener2(UpgradeActivity activity2, TintedLabel touchController2) {
        this.activity = activity2;
        this.touchController = touchController2;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The constants 0, 1 and 3 are the MotionEvent values ACTION_DOWN, ACTION_UP and
        // ACTION_CANCEL. Returning true for the down event is what keeps the later up and cancel
        // events coming to this listener.
        switch (motionEvent.getActionMasked()) {
            case 0:
                this.touchController.applyNormalColor();
                return true;
            case 1:
                this.touchController.applyPressedColor();
                this.activity.finish();
                return true;
            case 3:
                this.touchController.applyPressedColor();
                return true;
            // Moves and other actions are consumed without changing the label.
            default:
                return true;
        }
    }
}
