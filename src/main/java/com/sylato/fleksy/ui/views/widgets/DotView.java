/*
 * A View that draws one filled, anti-aliased circle in a fixed color, centered and sized to the
 * smaller side, and scales it uniformly through the view's scale properties.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.sylato.fleksy.kb.R;

public final class DotView extends View {

    private final Paint dotPaint;

    public DotView(Context context, int color) {
        super(context);
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dotPaint.setColor(color);
    }

    public DotView(Context context) {
        // Defaults the dot color to the flwhite resource.
        this(context, context.getResources().getColor(R.color.flwhite));
    }

    public final void setDotScale(float scale) {
        this.setScaleX(scale);
        this.setScaleY(scale);
    }

    protected final void onDraw(Canvas canvas) {
        // Radius is half the smaller side; a 40×30 view draws a circle of radius 15 centered at
        // (20, 15).
        int size = Math.min(this.getWidth(), this.getHeight());
        canvas.drawCircle((float) (this.getWidth() / 2), (float) (this.getHeight() / 2), (float) (size / 2), this.dotPaint);
    }

}
