/*
 * Removes a view from its parent when an animation ends normally or is cancelled, so the view does
 * not stay in the layout after the animation stops. TooltipView attaches it to its fade-out
 * animator.
 */
package com.sylato.fleksy.settings.ui;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

final class RemoveViewListener implements Animator.AnimatorListener {

    private ViewGroup parent;
    private View view;

    RemoveViewListener(TooltipView tooltip, ViewGroup viewGroup, View view) {
        parent = viewGroup;
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        parent.removeView(view);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        // Android calls onAnimationEnd after onAnimationCancel as well, so after a cancel
        // removeView runs twice.
        parent.removeView(view);
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
