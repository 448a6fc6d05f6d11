/*
 * Shows one chosen panel on the controller's keyboard view when an animation ends, but only while
 * no touches are active, then refreshes the controller. A cancelled run still reaches
 * onAnimationEnd on Android, so the same touch check applies after a cancel.
 */
package com.sylato.fleksy.animation;

import android.animation.Animator;

final class PanelAnimationListener implements Animator.AnimatorListener {

    private KeyboardController owner;
    private int panelId;

    PanelAnimationListener(KeyboardController reference, int panelId) {
        super();
        this.owner = reference;
        this.panelId = panelId;
    }

    public final void onAnimationCancel(Animator animation) {}

    public final void onAnimationEnd(Animator animation) {
        if (this.owner.gestureController.getActiveTouchCount() == 0) {
            this.owner.keyboardView.showPanel(this.panelId);
        }

        this.owner.refreshIfNeeded();
    }

    public final void onAnimationRepeat(Animator animation) {}

    public final void onAnimationStart(Animator animation) {}
}
