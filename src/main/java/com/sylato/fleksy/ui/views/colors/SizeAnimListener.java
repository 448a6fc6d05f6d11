/*
 * Scales a ColorButtonView's layout size by the animator's current factor. On each frame it
 * replaces the view's layout params with new LinearLayout params of the start size times that
 * factor.
 */
package com.sylato.fleksy.ui.views.colors;

import android.animation.ValueAnimator;
import android.widget.LinearLayout;

final class SizeAnimListener implements ValueAnimator.AnimatorUpdateListener
{

    private float startWidth;
    private float startHeight;
    private ColorButtonView view;

    SizeAnimListener(ColorButtonView view, float startWidth, float startHeight)
    {
        this.view = view;
        this.startWidth = startWidth;
        this.startHeight = startHeight;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator value)
    {
        // Example: a start size of 100x60 at factor 0.5 gives 50x30, truncated by the int casts.
        float factor = (Float) value.getAnimatedValue();
        // Fresh params replace any margins or weight the view had.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) (startWidth * factor), (int) (startHeight * factor));
        view.setLayoutParams(params);
    }
}
