/*
 * Holds one share-target icon view with its drawable, slide direction and axis, and builds the
 * staggered animation that pops the icon out from the center.
 */
package com.sylato.fleksy.launcher;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

final class ShareTargetIcon {
    /**
     * "X" or "Y" as passed by ShareTargetsView; it is appended to "translation" to name the
     * property that is animated.
     */
    private String axis;
    private boolean fromRight;
    private ImageView iconView;
    private int iconResId;

    public ShareTargetIcon(ShareTargetsView owner, ImageView iconView, int iconResId,
                           boolean fromRight, String axis) {
        this.iconView = iconView;
        this.iconResId = iconResId;
        this.fromRight = fromRight;
        this.axis = axis;
    }

    public final ImageView getIconView() {
        return iconView;
    }

    /**
     * Makes the icon visible, then slides it by its own width along the axis, positive when
     * fromRight and negative otherwise, while scaling it to 1. Each index adds 75 ms of delay, so
     * index 3 waits 225 ms, and each run lasts 500 ms.
     */
    public final AnimatorSet createEntryAnimation(int index) {
        AnimatorSet fleksyIconAnimatorSet = new AnimatorSet();
        iconView.setVisibility(View.VISIBLE);
        // Read at call time, so an icon that has not been laid out yet has width 0 and does not
        // move.
        int translationStartMagnitude = iconView.getWidth();

        float animationDistance = (float) (fromRight ? translationStartMagnitude
                : -translationStartMagnitude);

        new StringBuilder("DIRECT ").append(translationStartMagnitude).append(" translation").append(axis);

        fleksyIconAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(iconView, "translation" + axis, new float[]{animationDistance}),
                ObjectAnimator.ofFloat(iconView, View.SCALE_X, 1.0F),
                ObjectAnimator.ofFloat(iconView, View.SCALE_Y, 1.0F));

        fleksyIconAnimatorSet.setStartDelay((long) (index * 75));
        fleksyIconAnimatorSet.setDuration(500);

        return fleksyIconAnimatorSet;
    }

    public final int getIconResId() {
        return iconResId;
    }
}
