/*
 * Animator listener that writes a number into a ShareTargetsView label when its animation ends.
 * ShareTargetsView attaches it to the label's fade-out, so the number changes while the label is
 * invisible.
 */
package com.sylato.fleksy.launcher;

import android.animation.Animator;

final class CountAnimationListener implements Animator.AnimatorListener {
    private ShareTargetsView owner;
    private int count;

    CountAnimationListener(ShareTargetsView view, int count) {
        owner = view;
        this.count = count;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        owner.label.setText("" + count);
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
