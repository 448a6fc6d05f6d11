/*
 * LinearLayoutManager whose smooth scrolls align the target item with the start edge and stretch
 * the deceleration time for short distances. smoothScrollToPosition clamps the requested position
 * and hands it to smoothScrollTo. smoothScrollTo records targetPosition and starts a
 * LinearSmoothScroller that asks this manager for the scroll vector.
 */
package com.sylato.fleksy.ui.utils;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

import com.sylato.fleksy.utils.DeviceUtils;

public class SmoothLinearLayoutManager extends LinearLayoutManager {
    protected int targetPosition;

    public SmoothLinearLayoutManager(Context context) {
        super(context);
        this.targetPosition = 0;
    }

    /**
     * With 5 items, position 9 becomes 4 and -3 becomes 0; with zero items the min gives -1 and
     * the max raises it to 0.
     */
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Clamps the position to the last item. The RecyclerView must have an adapter.
        smoothScrollTo(recyclerView.getContext(), Math.max(0, Math.min(position, recyclerView.getAdapter().getItemCount() - 1)));
    }

    public final void smoothScrollTo(Context context, int position) {
        this.targetPosition = position;
        final SmoothLinearLayoutManager manager = this;
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(context) {
            @Override
            protected final int getVerticalSnapPreference() {
                // -1 is LinearSmoothScroller.SNAP_TO_START, used on both axes.
                return -1;
            }

            @Override
            protected final int getHorizontalSnapPreference() {
                return -1;
            }

            @Override
            public final PointF computeScrollVectorForPosition(int targetPosition) {
                return manager.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return super.calculateSpeedPerPixel(displayMetrics);
            }

            @Override
            protected final int calculateTimeForDeceleration(int i) {
                int dt = super.calculateTimeForDeceleration(i);
                // Orientation 0 is horizontal, so width is used there and height otherwise; the
                // division is integer. With a width of 1080 and i of 99, 1080 / 100 is 10, so the
                // time is dt times 11; any i of 1080 or more leaves dt times 1.
                return dt * (((manager.getOrientation() == 0 ? DeviceUtils.getScreenWidth(context) : DeviceUtils.getScreenHeight(context)) / (i + 1)) + 1);
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
