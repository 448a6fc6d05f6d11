/*
 * Paints one child view in the foreground colour and, when the layout changes, shapes it into a 45
 * degree diagonal band. The child is a square about width/√2 on a side, rotated about its
 * bottom-left corner so that its top edge runs diagonally up to the right.
 */
package com.sylato.fleksy.tutorial;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * This {@link RelativeLayout} provides a clean way to create a view whose background is two parts split
 * diagonally at an exact 45 degree angle.
 */
final class DiagonalStripeLayout extends RelativeLayout {
    private View stripe;
    final TutorialActivity activity;

    public DiagonalStripeLayout(final TutorialActivity activity, Context context, int fgColor) {
        super(context);
        this.activity = activity;
        stripe = new View(context);
        stripe.setBackgroundColor(fgColor);
        addView(stripe);
    }

    @Override protected final void onLayout(boolean isChanged, int l, int t, int r, int b) {
        if (!isChanged) return;

        int w = getWidth();
        int diagonal = (int) Math.sqrt(Math.pow(w, 2) + Math.pow(w, 2));
        int triangleH = diagonal / 2;
        int h = getHeight();
        int extraH;
        // When the height is at most half the width, the square is pushed down by the shortfall.
        // For example, w=200 and h=80 give triangleH=141 and extraH=20, so the bounds run from top
        // -41 to bottom 100.
        if (h > w / 2) {
            extraH = 0;
        } else {
            extraH = w / 2 - h;
        }
        stripe.layout(0, h - triangleH + extraH, triangleH, h + extraH);
        stripe.setPivotX(0);
        stripe.setPivotY(triangleH);
        stripe.setRotation(45.0f);
    }
}
