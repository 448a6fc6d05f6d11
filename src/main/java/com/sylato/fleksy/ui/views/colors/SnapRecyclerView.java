/*
 * A RecyclerView that, when its layout manager is the nested SnapLinearLayoutManager, replaces
 * free flinging with a smooth scroll to one computed item position. After a touch lifts or cancels
 * while the list is idle, it smooth-scrolls to whichever item covers more of the leading edge. The
 * manager estimates fling travel from the velocity, using a deceleration built from screen density
 * and a friction factor. It then limits the result to at most one step from its inherited
 * targetPosition field. With any other layout manager, fling and touch handling behave as in a
 * plain RecyclerView.
 */
package com.sylato.fleksy.ui.views.colors;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sylato.fleksy.ui.utils.SmoothLinearLayoutManager;

public final class SnapRecyclerView extends RecyclerView {

    public SnapRecyclerView(Context context) {
        super(context);
    }

    /**
     * Returning true reports the fling as consumed, so RecyclerView's own fling scroller does not
     * start while snapping is active.
     */
    public final boolean fling(int velocityX, int velocityY) {
        boolean handled;
        if(this.getLayoutManager() instanceof SnapLinearLayoutManager) {
            super.smoothScrollToPosition(((SnapLinearLayoutManager) (this.getLayoutManager())).findTargetPosition(velocityX, velocityY));
            handled = true;
        }
        else {
            handled = super.fling(velocityX, velocityY);
        }

        return handled;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        RecyclerView.LayoutManager layoutManager = this.getLayoutManager();
        // Snaps only after the finger is up or the gesture is cancelled, and only when no scroll
        // is running; if a fling already began a smooth scroll, the state is not idle and that
        // scroll is left alone.
        if((layoutManager instanceof SnapLinearLayoutManager) && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && this.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
            SnapLinearLayoutManager snapManager = (SnapLinearLayoutManager) layoutManager;
            int targetPosition;
            if(snapManager.getChildCount() == 0) {
                targetPosition = 0;
            }
            else {
                View firstChild = snapManager.getChildAt(0);
                int position = snapManager.getPosition(firstChild);
                // Orientation 0 is horizontal and 1 is vertical. If the first child is pushed off
                // by more than half its size, the next item is closer: with width 100, left -60
                // gives 60 > 50 and position + 1, while left -40 keeps position. The half uses
                // integer division, so width 101 also compares against 50.
                if(snapManager.getOrientation() == 0 && Math.abs(firstChild.getLeft()) > firstChild.getMeasuredWidth() / 2) {
                    position = position + 1;
                }
                else if(snapManager.getOrientation() == 1 && Math.abs(firstChild.getTop()) > firstChild.getMeasuredHeight() / 2) {
                    position = position + 1;
                }

                targetPosition = position;
            }

            // When no children are attached, the target falls back to position 0.
            this.smoothScrollToPosition(targetPosition);
        }

        return handled;
    }

    public static final class SnapLinearLayoutManager extends SmoothLinearLayoutManager {
        /**
         * Set in the constructor to ln(0.78)/ln(0.90), about 2.358; the distance formula raises
         * its base to ratio/(ratio-1), about 1.737.
         */
        private float decelerationRatio;
        private double deceleration;
        private double friction;
        private float flingVelocity;

        public SnapLinearLayoutManager(Context context) {
            super(context);
            this.decelerationRatio = ((float)(Math.log(0.78) / Math.log(0.90)));
            this.friction = 0.84;
            this.initDeceleration(context);
        }

        /**
         * Must run after friction is assigned, because it reads this.friction. Pixels per inch
         * come from density × 160; at density 2 this gives about 386.09 × 320 × 0.84 ≈ 103,781.
         */
        private void initDeceleration(Context context) {
            // Gravity in inches per second squared, times pixels per inch
            this.deceleration = 386.0885886511961 * context.getResources().getDisplayMetrics().density * 160.0 * this.friction;
        }

        /**
         * Measures from the first attached child's leading edge and size along the layout
         * orientation; returns 0 when nothing is attached.
         */
        public final int findTargetPosition(int velocityX, int velocityY) {
            int target = this.getChildCount() == 0 ? 0 : (this.getOrientation() == 0 ? this.computeTargetPosition(velocityX, this.getChildAt(0).getLeft(), this.getChildAt(0).getWidth(), this.getPosition(this.getChildAt(0))) : this.computeTargetPosition(velocityY, this.getChildAt(0).getTop(), this.getChildAt(0).getHeight(), this.getPosition(this.getChildAt(0))));

            return target;
        }

        private int computeTargetPosition(int velocity, int childStart, int childSize, int childPosition) {
            // Math.sqrt(velocity * velocity) is |velocity|. A zero velocity gives log(0) =
            // -infinity, which makes the travel distance below exp(-infinity) = 0.
            double flingLog = Math.log(Math.abs(Math.sqrt(velocity * velocity)) * ((double)0.35f) / (ViewConfiguration.getScrollFriction() * this.deceleration));
            double ratioMinusOne = this.decelerationRatio - 1.0;
            double frictionForce = ViewConfiguration.getScrollFriction() * this.deceleration;
            // Travel distance = frictionForce × (0.35·|v| / frictionForce)^(ratio/(ratio-1)), the
            // same curve as flingDistance.
            double distance = Math.exp(flingLog * (this.decelerationRatio / ratioMinusOne)) * frictionForce;
            // The distance is signed by the fling direction and added to the child's start edge.
            double offset = childStart + (velocity <= 0 ? -distance : distance);
            // Adds one child size per position between the first child and the inherited
            // targetPosition, with the sign opposite to the velocity, to get a scroll offset in
            // pixels.
            double scrolled = (velocity > 0 ? -childSize : childSize) * Math.abs(childPosition - this.targetPosition) + offset;
            double landing;
            // For negative velocity the landing position is clamped at 0. For other velocities the
            // absolute value of the item offset is added instead.
            if (velocity < 0) {
                landing = Math.round(Math.max(scrolled / childSize + childPosition, 0.0));
            } else {
                landing = Math.round(Math.abs(scrolled / childSize) + childPosition);
            }
            // The result moves at most one item from targetPosition: with targetPosition 5,
            // landing 9 yields 6, landing 2 yields 4, and landing 5 yields 5.
            return landing > this.targetPosition ? this.targetPosition + 1 : (landing < this.targetPosition ? this.targetPosition - 1 : this.targetPosition);
        }

        /**
         * Same travel formula as computeTargetPosition, taking a double velocity and returning the
         * distance in pixels.
         */
        private double flingDistance(double velocity) {
            double flingLog = Math.log(((double)0.35f) * Math.abs(velocity) / (ViewConfiguration.getScrollFriction() * this.deceleration));
            return Math.exp(flingLog * (this.decelerationRatio / (this.decelerationRatio - 1.0))) * (ViewConfiguration.getScrollFriction() * this.deceleration);
        }

        /**
         * Returns only the logarithmic term of that formula.
         */
        private double flingLog(double velocity) {
            return Math.log(((double)0.35f) * Math.abs(velocity) / (ViewConfiguration.getScrollFriction() * this.deceleration));
        }

        /**
         * Applies the same half-size rule as onTouchEvent but only returns the position, without
         * scrolling; returns 0 when nothing is attached.
         */
        public final int getSnapPosition() {
            if(this.getChildCount() == 0) {
                return 0;
            }

            View firstChild = this.getChildAt(0);
            int position = this.getPosition(firstChild);
            if(this.getOrientation() == 0 && Math.abs(firstChild.getLeft()) > firstChild.getMeasuredWidth() / 2) {
                ++position;
            }
            else {
                // Reached when the horizontal test failed; position is returned unchanged unless
                // the layout is vertical and the first child's top is off by more than half its
                // height.
                if(this.getOrientation() != 1 || Math.abs(firstChild.getTop()) <= firstChild.getMeasuredHeight() / 2) {
                    return position;
                }

                ++position;
            }

            return position;
        }
    }

}
