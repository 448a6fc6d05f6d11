/*
 * Finishes a slide animation on a KeyboardController with the same steps as the slide-back
 * listener. It turns swipe back on when the mode allows, then shows the caps label with 300, or
 * clears the label when onAnimationCancel ran first. It then asks the controller to refresh. Once
 * set, the cancelled flag is never reset.
 */
package com.sylato.fleksy.animation;

import android.animation.Animator;

final class KeyboardSlideListener implements Animator.AnimatorListener {
    private boolean cancelled;
    private KeyboardController owner;

    KeyboardSlideListener(KeyboardController reference) {
        super();
        this.owner = reference;
        this.cancelled = false;
    }

    public final void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    public final void onAnimationEnd(Animator animation) {
        if (this.owner.isSwipeEnabledForMode()) {
            this.owner.setSwipeToggled(true);
        }
        if (this.cancelled) {
            this.owner.keyboardView.clearLabel();
        } else {
            this.owner.keyboardView.showLabel(this.owner.getCapsLabelId(), 300);
        }
        this.owner.refreshIfNeeded();
    }

    public final void onAnimationRepeat(Animator animation) {}

    public final void onAnimationStart(Animator animation) {}
}
