/*
 * Draws a round, shadowed button filled with an accent color, with an optional icon, and gives
 * touch feedback through color alone. A press switches at once to a darker pressed shade, a
 * release animates back to the accent over 300 ms through FabAnimatorListener, and a cancel snaps
 * straight back. onDraw reads only currentColor, which the touch handler, setAccentColor and the
 * animator listener all write.
 */
package com.sylato.fleksy.settings.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.gesture.ColorUtils;
import com.sylato.fleksy.utils.DeviceInfo;

@SuppressLint("ClickableViewAccessibility")
public class FloatingActionButton extends View implements View.OnTouchListener {

    private final Paint paint;

    private int accentColor;
    private int pressedColor;
    /**
     * Package-visible so that FabAnimatorListener can write animation frames into it.
     */
    int currentColor;

    private ValueAnimator colorAnimator;

    private Drawable icon;

    public FloatingActionButton(Context context) {
        this(context, (AttributeSet)null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        new AccelerateDecelerateInterpolator();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accentColor = getResources().getColor(R.color.settings_accent);
        currentColor = accentColor;
        paint.setStyle(Paint.Style.FILL);
        pressedColor = ColorUtils.darkenColor(accentColor, -.25f);
        // Soft shadow with blur 10 and offset 3.5 px downward, in translucent black.
        paint.setShadowLayer(10.0f, 0.0f, 3.5f, Color.argb(100, 0, 0, 0));

        setWillNotDraw(false);
        // Under hardware acceleration Android renders setShadowLayer on shapes only on a software
        // layer, so without this the shadow would not appear.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        DeviceInfo.getScreenHeight(context);

        setOnTouchListener(this);

    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // The method always returns false, so the event is not consumed and the view's normal
        // touch and click handling still runs.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // Stops a release animation that is still running, so two animators do not write
                // currentColor at once.
                if (colorAnimator != null) {
                    colorAnimator.cancel();
                }

                // ArgbEvaluator blends the alpha, red, green and blue channels separately, so the
                // fade from pressed shade to accent stays a smooth color change.
                colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), pressedColor, accentColor);
                colorAnimator.setDuration(300);
                colorAnimator.addUpdateListener(new FabAnimatorListener(this));
                colorAnimator.start();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Restores the accent immediately, with no animation.
                currentColor = accentColor;
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                // Stops a release animation that is still running, because its later frames would
                // otherwise overwrite the pressed color.
                if (colorAnimator != null) {
                    colorAnimator.cancel();
                }
                currentColor = pressedColor;
                invalidate();
                break;
            default:
                break;

        }

        return false;
    }

    /**
     * Resets the displayed color to the new accent and derives the pressed shade from it, using
     * the same darkenColor factor as the constructor.
     */
    public final void setAccentColor(int color) {
        accentColor = color;
        currentColor = accentColor;
        pressedColor = ColorUtils.darkenColor(color, -.25f);
        invalidate();
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(currentColor);

        // The circle is centered with a radius of width / 2.6. A 130 px wide view gets a 50 px
        // radius, which leaves a margin for the shadow.
        canvas.drawCircle(getWidth()/2, getHeight()/2, (float)(getWidth()/2.6), paint);

        // The icon is optional, and the circle is drawn without it until setIcon is called.
        if (icon!= null) {
            icon.draw(canvas);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The icon gets the largest square that fits, pushed to the bottom-right. For w=120 and
        // h=80: size=80, dw=40, dh=0, so the bounds are (40,0)-(120,80).
        final int size = Math.min(w, h);

        final int dw = w - size;
        final int dh = h - size;

        icon.setBounds(dw, dh, dw + size, dh + size);
    }
}
