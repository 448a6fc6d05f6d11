/*
 * Finishes a slide-back animation on a KeyboardController. Swipe is turned back on when the mode
 * allows it. The caps label is then shown with 300, or cleared if the run was cancelled, and the
 * controller refreshes last. Unlike the layout listener, active touches are not checked. The flag
 * works because Android calls onAnimationCancel before onAnimationEnd.
 */
package com.sylato.fleksy.animation;

import android.animation.Animator;

final class KeyboardSlideBackListener implements Animator.AnimatorListener {
    private boolean cancelled;
    private KeyboardController owner;

    KeyboardSlideBackListener(KeyboardController owner) {
        super();
        this.owner = owner;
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
