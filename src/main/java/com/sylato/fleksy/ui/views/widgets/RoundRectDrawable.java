/*
 * A Drawable that fills its size with a rounded rectangle whose corner radius depends on screen
 * size. The paint keeps its default color, so what shows comes from the color filter and alpha set
 * on it. Bounds changes keep only width and height, and drawing starts at the canvas origin.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;

public final class RoundRectDrawable extends Drawable {

    private final Paint paint;
    private final float cornerRadius;
    private final RectF bounds;

    /**
     * SRC mode replaces every drawn pixel's color with the given color, tinting the whole shape.
     */
    private RoundRectDrawable(int color) {
        this();
        this.setColorFilter(color, PorterDuff.Mode.SRC);
    }

    public RoundRectDrawable() {
        super();
        this.bounds = new RectF();
        // The radius is 4dp on small screens and 6dp otherwise, fixed when the object is built.
        this.cornerRadius = FleksyUtils.dpToPx(DeviceUtils.isSmallScreen() ? 4 : 6);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Only the width and height are kept; the rectangle is drawn from (0, 0), not from the
        // bounds' left and top.
        this.bounds.set(0.0f, 0.0f, (float) bounds.width(), (float) bounds.height());
    }

    public final void draw(Canvas canvas) {
        canvas.drawRoundRect(this.bounds, this.cornerRadius, this.cornerRadius, this.paint);
    }

    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the rounded corners leave transparent pixels.
        return -3;
    }

    public final void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }
}
