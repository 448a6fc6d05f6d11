package com.b.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the obfuscated colour picker view of the pop-colour dialog (not served under
 * this name): a ring of hues around the old (left half) and new (right half) colour; a finger
 * on the picker chooses the hue at the touch's angle.
 */
public class a_2 extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int oldCenterColor;
    private int newCenterColor;
    private int color;

    public a_2(Context context) {
        super(context);
        ring.setStyle(Paint.Style.STROKE);
    }

    /** Sets the colour shown as the old (current) choice. */
    public void c(int color) {
        oldCenterColor = color;
        invalidate();
    }

    /** Sets the colour shown as the new choice. */
    public void b(int color) {
        newCenterColor = color;
        invalidate();
    }

    /** Sets the selected colour. */
    public void a(int color) {
        this.color = color;
        newCenterColor = color;
        invalidate();
    }

    /** Returns the selected colour. */
    public int a() {
        return color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Angles run clockwise from three o'clock, as the ring's hues do.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        a(Color.HSVToColor(new float[]{(float) ((angle + 360) % 360), 1f, 1f}));
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f, x = getWidth() / 2f, y = getHeight() / 2f;
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60 % 360, 1f, 1f});
        }
        ring.setShader(new SweepGradient(x, y, hues, null));
        ring.setStrokeWidth(radius * 0.3f);
        canvas.drawCircle(x, y, radius * 0.85f, ring);
        RectF centre = new RectF(x - radius * 0.5f, y - radius * 0.5f, x + radius * 0.5f, y + radius * 0.5f);
        paint.setColor(oldCenterColor);
        canvas.drawArc(centre, 90, 180, true, paint);
        paint.setColor(newCenterColor);
        canvas.drawArc(centre, 270, 180, true, paint);
    }
}
