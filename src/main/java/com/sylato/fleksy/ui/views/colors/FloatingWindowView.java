/*
 * Hosts a view in its own panel window, added through the WindowManager with a window token, and
 * hands its drawing and sizing to a KeyAnimator. The constructor prepares transparent layout
 * params anchored at the top-left corner. The setters adjust those params, and attach passes them
 * to addView together with the position and token. A drawer must be set through setDrawer before
 * the view is attached and drawn, because onDraw and onSizeChanged call it without a null check
 * and setDrawer is ignored once attached.
 */
package com.sylato.fleksy.ui.views.colors;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.sylato.fleksy.ui.drawables.KeyAnimator;

public final class FloatingWindowView extends View {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * True between a successful attach and the next detach; it blocks drawer changes and keeps
     * addView and removeView from running twice.
     */
    private boolean attached;
    private KeyAnimator drawer;

	public FloatingWindowView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.TRANSPARENT;

        // A fresh LayoutParams starts with flags at zero, so masking leaves zero: none of the
        // listed touch, focus or layout flags is set until a setter adds it.
        layoutParams.flags = clearFocusFlags(layoutParams.flags);

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
	}

    /**
     * Returns bits with the six listed flags cleared by AND-ing with their complement; all other
     * bits pass through unchanged.
     */
    private static int clearFocusFlags(int bits) {
        return ~(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        ) & bits;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        drawer.drawShapes(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the drawer's shape area equal to the whole view, with its origin at the top-left.
        drawer.setShapeBounds(0, 0, w, h);
    }
    
    public void setDrawer(KeyAnimator drawer) {
        if (!attached) {
            this.drawer = drawer;
        }
    }

    public void setTouchable(boolean touchable) {
    }

    public void setNotTouchable(boolean notTouchable) {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
    
    @Override
    public void setFocusable(boolean focusable) {
        // Only the false case changes anything: it adds FLAG_NOT_FOCUSABLE, while true leaves the
        // flags as they are.
        if (!focusable) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    public void setLayoutUnbounded(boolean unbounded) {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    @Override
    public void setAlpha(float alpha) {
        // Stored on the window's layout params, not on the view, so it applies to the whole window
        // once attach hands those params to addView.
        layoutParams.alpha = alpha;
    }
    
    public void setWindowWidth(int width) {
        layoutParams.width = width;
    }

    public void setWindowHeight(int height) {
        layoutParams.height = height;
    }
    
    private void refreshWindow() {
        if (attached) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    public void hide() {
        // The window stays attached but draws nothing visible; detach is what removes it.
        setVisibility(View.INVISIBLE);
        invalidate();
    }
    
    public void show() {
        setVisibility(View.VISIBLE);
        invalidate();
    }
    
    /**
     * Does nothing without a token or when already attached; x and y are offsets from the top-left
     * corner because of the gravity set in the constructor.
     */
    public void attach(IBinder token, int x, int y) {
        if (token != null && !attached) {
            layoutParams.x = x;
            layoutParams.y = y;
            layoutParams.token = token;
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }
    
    public void detach() {
        if (attached) {
            windowManager.removeView(this);
            attached = false;
        }
    }
}
