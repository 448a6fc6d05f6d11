/*
 * Recolors a TintedLabel as a touch gesture goes through down, up and cancel. On release it opens
 * the keyboard's store listing with a fixed referrer query and then finishes the UpgradeActivity.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.sylato.fleksy.utils.AppUtils;

final class UpgradeTouchListener implements View.OnTouchListener {
    private UpgradeActivity activity;
    private TintedLabel callback;
    private Context context;

    UpgradeTouchListener(UpgradeActivity upgradeActivity, TintedLabel tintCallback, Context context) {
        this.activity = upgradeActivity;
        this.callback = tintCallback;
        this.context = context;
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // 0, 1 and 3 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_CANCEL; moves and all other
        // actions change nothing.
        switch (motionEvent.getActionMasked()) {
            case 0:
                this.callback.applyNormalColor();
                break;
            case 1:
                this.callback.applyPressedColor();
                AppUtils.openKeyboardInStoreForBuild(this.context, "&referrer=utm_source%3Dinapp%26utm_medium%3Dupgradeactivity");
                this.activity.finish();
                break;
            case 3:
                this.callback.applyPressedColor();
                break;
            default:
                break;
        }
        // Every event is consumed, so after the down event the rest of the gesture, including the
        // up that opens the store, keeps reaching this listener.
        return true;
    }
}
