/*
 * Draws a square graphic made of a blue circle in the upper part and a white triangle band along
 * the bottom. Both drawables are sized from the view's current width and height whenever the size
 * changes, and onDraw paints them on each pass.
 */
package com.sylato.fleksy.tutorial.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.tutorial.drawable.CircleDrawable;
import com.sylato.fleksy.tutorial.drawable.TriangleDrawable;

public final class TutorialGraphicView extends View {

    private CircleDrawable circleDrawable;
    private TriangleDrawable baseDrawable;

    public TutorialGraphicView(Context context) {
        this(context, context.getResources().getColor(R.color.flblue));
    }

    private TutorialGraphicView(Context context, int color) {
        super(context);
        circleDrawable = new CircleDrawable(color);
        baseDrawable = new TriangleDrawable(context.getResources().getColor(R.color.flwhite));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the smaller of the two offered sizes on both sides so the view is square, whatever
        // the spec modes are; e.g. 400 wide by 300 high measures as 300 by 300.
        if(width > height){
            width = height;
        }
        setMeasuredDimension(width, width);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // scale the drawables using the view's width and height
        circleDrawable.setBounds((int)(w * 0.175f), 0, (int)(w * 0.825f), (int)(h * 0.650f));
        // The triangle spans the full width and the bottom 20% of the height, leaving a gap under
        // the circle, which ends at 65%; e.g. h = 300 puts the circle at 0..195 and the triangle
        // at 240..300.
        baseDrawable.setBounds(0, (int)(h * 0.800f), w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is drawn first, but with these bounds the two shapes never overlap.
        circleDrawable.draw(canvas);
        baseDrawable.draw(canvas);
    }
}
