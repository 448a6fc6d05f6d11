/*
 * Handles one finger's gesture over a ListView row by row. On a down event it finds the child row
 * under the finger and, if the callbacks allow, starts a velocity tracker. On a move past the
 * touch slop it takes the gesture from the list, cancels the list's own handling, and slides and
 * fades the row. On the up event it either dismisses the row or snaps it back, based on drag
 * distance or fling velocity. The pressed row, its position, the starting raw X and the tracker
 * are shared across these events and are cleared when the gesture ends.
 */
package com.sylato.fleksy.settings.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be dragged sideways and, past half the width or on a fling, animated off the
 * screen. After the animation the callbacks are told of the dismissal and the row is restored to
 * full alpha and zero offset.
 */
public final class SwipeDismissTouchListener implements View.OnTouchListener {
    private DismissCallbacks callbacks;
    private String name;
    /**
     * Starts at 1 so the first onTouch reads the list's width. Any value below 2 counts as
     * unmeasured and is read again on the next event.
     */
    private int viewWidth = 1;
    /**
     * Raw screen X of the press. Deltas use raw coordinates, so moving the row itself does not
     * change them.
     */
    private float downX;
    private int slop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationTime;
    private ListView listView;
    /**
     * While set, down events pick no row and move events are ignored, so no swipe can start.
     */
    private boolean paused;
    /**
     * Non-null only between an accepted down event and the following up or cancel. The up and move
     * branches test it to know whether a swipe gesture is in progress.
     */
    private VelocityTracker velocityTracker;
    private View downView;
    private int downPosition;
    /**
     * Becomes true once the horizontal drag passes the slop and stays true until the up event
     * resets it.
     */
    private boolean swiping;

    /**
     * canDismiss is asked on every down event over a row. onDismiss is called once the slide-out
     * animation has finished.
     */
    public interface DismissCallbacks {
        boolean canDismiss();

        void onDismiss();

        void onSwipeCancel();
    }

    /**
     * Ordered by descending position. For positions 3 and 7, comparing 3 to 7 gives 7 - 3 = 4, so
     * sorting puts 7 before 3.
     */
    public final class PendingDismissal implements Comparable<PendingDismissal> {
        private int position;
        private boolean dismissRight;
        private View view;
        private SwipeDismissTouchListener owner;

        private PendingDismissal(int position, View view, boolean z) {
            this.position = position;
        }

        @Override
        public final int compareTo(PendingDismissal pendingDismissal) {
            return pendingDismissal.position - this.position;
        }
    }

    private SwipeDismissTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        this.slop = vc.getScaledTouchSlop();
        // Shifting left by 4 multiplies the platform minimum fling velocity by 16; for example, 50
        // px/s becomes 800 px/s.
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() << 4;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationTime = (long) listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.listView = listView;
        // A transparent selector means no selection highlight is drawn under a row while it
        // slides.
        listView.setSelector(android.R.color.transparent);
        this.callbacks = callbacks;
    }

    public final void setEnabled(boolean enabled) {
        this.paused = !enabled;
    }

    private AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public final void onScrollStateChanged(AbsListView absListView, int i) {
                // State 1 is SCROLL_STATE_TOUCH_SCROLL. Swiping is switched off while the user
                // drags the list and switched back on for idle or fling states.
                SwipeDismissTouchListener.this.setEnabled(i != 1);
            }

            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean disallowIntercept = false;
        if (this.viewWidth < 2) {
            this.viewWidth = this.listView.getWidth();
        }
        MotionEvent cancelEvent;
        switch (motionEvent.getActionMasked()) {
            // ACTION_DOWN.
            case 0:
                if (!this.paused) {
                    Rect rect = new Rect();
                    int childCount = this.listView.getChildCount();
                    int[] listViewCoordinates = new int[2];
                    this.listView.getLocationOnScreen(listViewCoordinates);
                    // The child hit rectangles are in list coordinates, so the raw screen point is
                    // shifted by the list's screen position before testing.
                    int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                    int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                    this.downView = null;
                    // Visible children are scanned in order, and the first one whose rectangle
                    // holds the point is taken. If none matches, downView stays null and no
                    // tracker is started.
                    for (int i = 0; i < childCount; i++) {
                        View child = this.listView.getChildAt(i);
                        child.getHitRect(rect);
                        if (rect.contains(x, y)) {
                            this.downView = child;
                            break;
                        }
                    }
                    if (this.downView != null) {
                        this.downX = motionEvent.getRawX();
                        this.downPosition = this.listView.getPositionForView(this.downView);
                        // When dismissal is refused, the row is dropped and no tracker exists, so
                        // later move and up events do nothing.
                        if (this.callbacks.canDismiss()) {
                            this.velocityTracker = VelocityTracker.obtain();
                            this.velocityTracker.addMovement(motionEvent);
                        } else {
                            this.downView = null;
                        }
                    }
                    // The down event is passed to the list so its normal press handling starts.
                    // Returning true keeps the rest of the gesture coming to this listener.
                    view.onTouchEvent(motionEvent);
                    disallowIntercept = true;
                    break;
                }
                // While paused the method returns false and the list handles the touch alone.
                break;
            // ACTION_UP.
            case 1:
                if (this.velocityTracker != null) {
                    float deltaX = motionEvent.getRawX() - this.downX;
                    this.velocityTracker.addMovement(motionEvent);
                    // Units of 1000 give pixels per second, the same units as the
                    // ViewConfiguration fling limits.
                    this.velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = this.velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(this.velocityTracker.getYVelocity());
                    boolean swipe = false;
                    boolean dismissRight;
                    // Distance rule: a drag beyond half the width dismisses toward the drag's
                    // sign. For example, with width 1080 the limit is 540, so deltaX = -600
                    // dismisses left. Otherwise a fling counts if its horizontal speed lies within
                    // the limits and exceeds its vertical speed.
                    if (Math.abs(deltaX) > ((float) (this.viewWidth / 2))) {
                        swipe = true;
                        dismissRight = deltaX > 0.0f;
                    } else if (this.minFlingVelocity <= absVelocityX && absVelocityX <= ((float) this.maxFlingVelocity) && absVelocityY < absVelocityX) {
                        // A fling only dismisses when it goes the same way as the drag.
                        swipe = (velocityX < 0.0f) == (deltaX < 0.0f);
                        dismissRight = this.velocityTracker.getXVelocity() > 0.0f;
                    } else {
                        // Neither rule matched, so the row snaps back.
                        dismissRight = false;
                    }
                    if (swipe) {
                        // The row and position are copied into finals because the fields below are
                        // cleared before the animation ends.
                        final View dismissView = this.downView;
                        final int dismissPosition = this.downPosition;
                        // The row slides a full width in the chosen direction while fading to
                        // transparent.
                        this.downView.animate().translationX(dismissRight ? (float) this.viewWidth : (float) (-this.viewWidth)).alpha(0.0f).setDuration(this.animationTime).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public final void onAnimationEnd(Animator animator) {
                                callbacks.onDismiss();
                                // The row is restored after the callback, so the view, which the
                                // list may reuse, shows normally again.
                                resetView(dismissView, dismissPosition);
                            }
                        });
                    } else {
                        // Clearing the listener matters because an animator keeps its listener
                        // across animations; without this, a snap-back could fire an earlier
                        // onDismiss listener.
                        this.downView.animate().translationX(0.0f).alpha(1.0f).setDuration(this.animationTime).setListener(null);
                    }
                    // The gesture state is reset here; with the tracker null, later move and up
                    // events are ignored until the next accepted down.
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    this.downX = 0.0f;
                    this.downView = null;
                    this.downPosition = ListView.INVALID_POSITION;
                    this.swiping = false;
                    break;
                }
                break;
            // ACTION_MOVE; it does nothing while paused or when no row was accepted.
            case 2:
                if (!(this.velocityTracker == null || this.paused)) {
                    this.velocityTracker.addMovement(motionEvent);
                    float deltaX2 = motionEvent.getRawX() - this.downX;
                    // Past the slop this listener claims the gesture. Parents may no longer
                    // intercept, and the list receives a cancel event so it drops its press state
                    // and its own scrolling.
                    if (Math.abs(deltaX2) > ((float) this.slop)) {
                        this.swiping = true;
                        this.listView.requestDisallowInterceptTouchEvent(true);
                        cancelEvent = MotionEvent.obtain(motionEvent);
                        // Builds ACTION_CANCEL (3) while keeping the pointer index in the bits
                        // above the shift of 8.
                        cancelEvent.setAction(cancelEvent.getActionIndex() << 8 | 3);
                        this.listView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                    if (this.swiping) {
                        this.downView.setTranslationX(deltaX2);
                        // Alpha falls linearly and reaches 0 at half the width, clamped to the
                        // range 0 to 1. With width 1000 and deltaX 250, alpha is 1 - 500/1000 =
                        // 0.5; at 500 or more it is 0.
                        this.downView.setAlpha(Math.max(0.0f, Math.min(1.0f, 1.0f - ((Math.abs(deltaX2) * 2.0f) / ((float) this.viewWidth)))));
                        disallowIntercept = true;
                        break;
                    }
                }
                break;
            // ACTION_CANCEL: releasing the tracker makes later move and up events be ignored until
            // the next down.
            case 3:
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            default:
                break;
        }
        // Returns true only for an accepted down event or a move that is swiping the row.
        if (disallowIntercept) {
            return true;
        }
        return false;
    }

    /**
     * Puts the row back at full opacity with no horizontal offset.
     */
    private void resetView(View view, int position) {
        view.setAlpha(1.0f);
        view.setTranslationX(0.0f);
    }
}
