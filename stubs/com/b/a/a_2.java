package com.b.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the obfuscated colour picker view of the pop-colour dialog (not served under
 * this name): it keeps the current colour and draws it as a filled circle.
 */
public class a_2 extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int oldCenterColor;
    private int newCenterColor;
    private int color;

    public a_2(Context context) {
        super(context);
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
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (200 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(oldCenterColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        paint.setColor(newCenterColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.6f, paint);
    }
}
