/*
 * Paints three stacked, semi-transparent filled circles with radii r, 0.75r and 0.5r, all centred
 * in a square cut from the top-left of the bounds. Because each layer is translucent, the overlaps
 * grow darker toward the centre. onBoundsChange must run before draw, because circleBounds stays
 * null until then.
 */
package com.sylato.fleksy.tutorial.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class CircleDrawable extends Drawable {
    private Rect circleBounds;
    private final Paint paint;
    private int unusedSize;
    
    public CircleDrawable(final int color) {
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        // Has to come after setColor, which also sets the alpha from the colour; this overrides it
        // with 85 out of 255.
        this.paint.setAlpha(85);
    }
    
    @Override
    public final void setAlpha(final int alpha) {
    }
    
    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
    }
    
    @Override
    protected final void onBoundsChange(final Rect rect) {
        super.onBoundsChange(rect);
        // Square area anchored at the top-left, sized by the shorter side
        if (rect.width() < rect.height()) {
            this.circleBounds = new Rect(rect.left, rect.top, rect.right, rect.top + rect.width());
        } else {
            this.circleBounds = new Rect(rect.left, rect.top, rect.left + rect.height(), rect.bottom);
        }
    }
    
    @Override
    public final void draw(final Canvas canvas) {
        final int n = this.circleBounds.width() / 2;
        canvas.drawCircle(this.circleBounds.centerX(), this.circleBounds.centerY(), n, this.paint);
        canvas.drawCircle(this.circleBounds.centerX(), this.circleBounds.centerY(), n * 0.75f, this.paint);
        canvas.drawCircle(this.circleBounds.centerX(), this.circleBounds.centerY(), n * 0.5f, this.paint);
    }
    
    @Override
    public final int getOpacity() {
        return 0;
    }
}
