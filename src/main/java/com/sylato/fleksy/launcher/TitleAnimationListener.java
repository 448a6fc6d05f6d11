/*
 * Animator listener that puts a new title into the launcher's title view when its animation ends.
 * updateTitle attaches it to the fade-out, so the text changes while the title is invisible.
 */
package com.sylato.fleksy.launcher;

import android.animation.Animator;

final class TitleAnimationListener implements Animator.AnimatorListener {
    private String title;
    private FLLauncherActivity activity;

    TitleAnimationListener(FLLauncherActivity activity, String text) {
        this.activity = activity;
        title = text;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        activity.titleView.setText(title);
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
    }

    @Override
    public final void onAnimationRepeat(Animator animation) {
    }
}
