/*
 * Reacts to the end of a keyboard layout animation on a KeyboardController. It turns swipe back on
 * when the mode allows it, and shows suggestions if swipe suggest is enabled. It then clears the
 * label if touches are still active or the run was cancelled, and otherwise shows the caps label
 * with 100. It refreshes the controller last. Android calls onAnimationCancel before
 * onAnimationEnd, which is how the cancelled flag reaches the end handler; the flag stays true
 * once set.
 */
package com.sylato.fleksy.animation;

import android.animation.Animator;

final class KeyboardLayoutListener implements Animator.AnimatorListener {
    private boolean cancelled;
    private KeyboardController owner;

    KeyboardLayoutListener(KeyboardController reference) {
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
            if (this.owner.isSwipeSuggestEnabled()) this.owner.keyboardView.showSuggestions();
        }

        if (this.owner.gestureController.getActiveTouchCount() != 0 || this.cancelled) {
            this.owner.keyboardView.clearLabel();
        } else {
            this.owner.keyboardView.showLabel(this.owner.getCapsLabelId(), 100);
        }

        this.owner.refreshIfNeeded();
    }

    public final void onAnimationRepeat(Animator animation) {}

    public final void onAnimationStart(Animator animation) {}
}
