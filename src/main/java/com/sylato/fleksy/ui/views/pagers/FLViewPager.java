/*
 * Wraps ViewPager so that swipe handling stays off until setSwipeEnabled(true) and page-change
 * scrolls run for a fixed duration. The constructor that takes a duration uses reflection to
 * replace ViewPager's private scroller with a DurationScroller, and the one-argument constructor
 * uses 600 ms. If the fields cannot be found or set, the exception is caught and the standard
 * scroller stays.
 */
package com.sylato.fleksy.ui.views.pagers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class FLViewPager extends ViewPager {
    private boolean swipeEnabled = false;

    /**
     * Replaces the duration of every scroll with its own, whatever duration the caller asks for.
     */
    private final class DurationScroller extends Scroller {
        private FLViewPager owner;
        private int duration;

        private DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
            this.duration = 5000;
        }

        private DurationScroller(Context context, Interpolator interpolator, boolean usePowerSave) {
            super(context, interpolator, usePowerSave);
            this.duration = 5000;
        }

        public DurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            this.duration = duration;
        }

        /**
         * The duration argument is ignored and this.duration is used instead.
         */
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        public final void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    public FLViewPager(Context context) {
        this(context, 600);
    }

    public FLViewPager(Context context, int duration) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        setOverScrollMode(2);
        // A duration of zero or less keeps ViewPager's default scroller.
        if (duration > 0) {
            // Replace the pager's scroller so page changes use a fixed duration.
            try {
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
                sInterpolator.setAccessible(true);
                // sInterpolator is static, so it is read with a null receiver; reusing it keeps
                // the pager's easing and changes only the timing.
                mScroller.set(this, new DurationScroller(context, (Interpolator) sInterpolator.get(null), duration));
            } catch (NoSuchFieldException e) {
                getClass();
                e.getMessage();
            } catch (IllegalArgumentException e2) {
                getClass();
                e2.getMessage();
            } catch (IllegalAccessException e3) {
                getClass();
                e3.getMessage();
            }
        }
    }

    /**
     * This constructor does not swap the scroller and does not change the clipping or overscroll
     * settings.
     */
    public FLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    /**
     * While swiping is disabled the event is reported as unhandled. An IllegalArgumentException
     * thrown by ViewPager's own handling is swallowed and counted as handled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (this.swipeEnabled && super.onTouchEvent(event)) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (this.swipeEnabled && super.onInterceptTouchEvent(event)) {
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
