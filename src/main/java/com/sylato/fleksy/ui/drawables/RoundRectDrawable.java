/*
 * Draws a filled rounded rectangle over its bounds using textPaint, only while the drawable is
 * enabled. When no positive corner radius has been set, it picks one from the bounds on the next
 * bounds change.
 */
package com.sylato.fleksy.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

public final class RoundRectDrawable extends AnimatedShapeDrawable {
    private float radius = -1.0f;
    private RectF bounds2 = new RectF();

    public RoundRectDrawable() {
        this(-1);
    }

    public RoundRectDrawable(int color) {
        this(color, -1.0f);
    }

    private RoundRectDrawable(int color, float radius){
        super(color, true);
    }

    /**
     * Setting a value of 0 or below lets the next bounds change compute the radius again.
     */
    public void applyStrokeWidth(float cornerRadius) {
        radius = cornerRadius;
    }

    private float getCachedColor(){
        return radius;
    }

    @Override
    protected final void onBoundsChange(Rect rect) {
        super.onBoundsChange(rect);
        bounds2.set(rect);
        // The computed radius sticks for later bounds changes. For 200 by 50 bounds it is 50 / 10
        // = 5.
        if (radius <= 0.0f) {
            radius = bounds2.width() > bounds2.height() ? bounds2.height() / 10.0f : bounds2.width() / 10.0f;
        }
    }

    @Override
    protected final void layoutShape(Rect rect) {
    }

    @Override
    public final void draw(Canvas canvas) {
        if (isEnabled()) {
            canvas.drawRoundRect(bounds2, radius, radius, textPaint);
        }
    }
}
