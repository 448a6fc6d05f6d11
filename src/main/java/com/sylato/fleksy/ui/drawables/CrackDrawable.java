/*
 * Draws a full-width band made of a main rectangle one row tall, with thin crack strips above and
 * below it, and then overlays a moving gradient chosen by the current theme value. layoutShape
 * derives every rectangle from the bounds plus the crack size and row size from FLVars, and draw
 * paints from those cached rectangles, so layout must run before drawing. The offsetX and offsetY
 * setters slide the gradient, and the stored alpha dims the three solid fills. drawShifted wraps
 * draw in a clip and a vertical translation.
 */
package com.sylato.fleksy.ui.drawables;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.utils.FLVars;

public final class CrackDrawable extends AnimatedShapeDrawable {
    public boolean active = false;
    /**
     * Color stops for the gradient shader. fillGradient writes only entries 1 to 5 and
     * getBaseColor reads entry 1; entries 0 and 6 are never written here, so they keep their
     * allocated value of 0.
     */
    private final int[] gradientColors = new int[7];
    private final RectF mainRect = new RectF();
    private final RectF topCrackRect = new RectF();
    private final RectF bottomCrackRect = new RectF();
    private final RectF[] keyRects = new RectF[] { new RectF(), new RectF() };
    private final RectF fadeRect = new RectF();
    private final RectF glowRect = new RectF();
    // the translation of the gradient to appear to move
    private float offsetX = 0.0f;
    /**
     * Both offsets are fractions of mainRect, not pixels: draw multiplies them by its width and
     * height, so offsetX 0.5 on a 400 px wide rect shifts the gradient by 200 px.
     */
    private float offsetY = 0.0f;
    // alpha of the whole shape
    private float alpha = 1.0f;
    /**
     * Extra vertical shift applied only by drawShifted; it is set by setTranslation and read back
     * by getCachedColor.
     */
    private float translationY = 0.0f;

    private int mainColor;
    private int crackColor;
    private int edgeColor;

    /**
     * The edge color starts out equal to the crack color; applyColor later changes only the edge,
     * and setCachedColor changes only the crack.
     */
    public void setColors(int crack, int main) {
        mainColor = main;
        crackColor = crack;
        edgeColor = crack;
    }

    @Override
    protected void layoutShape(Rect rect) {
        int crackSize = FLVars.getCrackSize();
        int rowSize = FLVars.getRowSize();

        // With top 0, rowSize 100 and crackSize 10, mainRect spans y 100 to 200, the top crack
        // spans 90 to 100 and the bottom crack spans 200 to 210.
        mainRect.set(rect.left, ((float) rect.top) + ((float) rowSize),
                rect.right, ((float) rect.top) + ((float) (rowSize << 1)));
        topCrackRect.set(rect.left, mainRect.top - ((float) crackSize),
                rect.right, mainRect.top);
        bottomCrackRect.set(rect.left, mainRect.bottom,
                rect.right, mainRect.bottom + ((float) crackSize));

        float x = rect.left;
        float width = ((float) rect.width()) / 8.0f;
        for (int i = 0; i < 2; i++) {
            // Each key rect is one eighth of the width and one row tall, directly under mainRect;
            // for an 800 px width they cover x 0 to 100 and 700 to 800.
            keyRects[i].set(x, mainRect.bottom, x + width, mainRect.bottom + ((float) rowSize));
            x += width * 7.0f;
        }

        fadeRect.set(rect.left, mainRect.top - ((float) crackSize),
            rect.right, ((float) crackSize) + mainRect.bottom);
        // Centered on mainRect and three times its width and four times its height, so the
        // gradient can slide across it without its ends showing.
        glowRect.set(mainRect.centerX() - (mainRect.width() * 1.5f),
            mainRect.centerY() - (mainRect.height() * 2.0f),
            mainRect.centerX() + (mainRect.width() * 1.5f),
            mainRect.centerY() + (mainRect.height() * 2.0f));
    }

    public void applyStrokeWidth(float value) {
        alpha = value;
    }

    /**
     * setColor brings in the color's own alpha, which is then scaled, so a color with alpha 200
     * and an alpha of 0.5 is drawn at 100.
     */
    private void applyColor2(int color) {
        textPaint.setColor(color);
        textPaint.setAlpha((int) (((float) textPaint.getAlpha()) * alpha));
    }

    public float getCachedColor(){
        return translationY;
    }

    public void setTranslation(float offset) {
        translationY = offset;
    }

    public void drawShifted(Canvas canvas, int offset) {
        canvas.save();
        Rect bounds = getBoundsRect();
        // The clip reaches offset pixels above the bounds, and the content moves up by offset
        // minus translationY; for example offset 20 and translationY 0 draw everything 20 px
        // higher.
        canvas.clipRect(bounds.left, bounds.top - offset, bounds.right, bounds.bottom, Region.Op.REPLACE);
        canvas.translate(0.0f, translationY - ((float) offset));
        draw(canvas);
        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas) {
        applyColor2(mainColor);
        canvas.drawRect(mainRect, textPaint);
        applyColor2(crackColor);
        canvas.drawRect(topCrackRect, textPaint);
        applyColor2(edgeColor);
        canvas.drawRect(bottomCrackRect, textPaint);
        // Restores full opacity so the gradient pass is not dimmed by the alpha left over from the
        // last strip.
        textPaint.setAlpha((int) 255);

        float fx = offsetX * mainRect.width();
        float fy = offsetY * mainRect.height();

        canvas.save();
        // Only these two theme values draw an overlay; for any other value nothing more is
        // painted, but the save and restore still pair up.
        switch (ThemeManager.getCurrentColor()) {
            case 806342:
                float left;
                float top;
                float right;
                float bottom;
                // When active, the gradient runs vertically across glowRect (x fixed at 0);
                // otherwise it runs horizontally, and the same fx or fy shift keeps it in step
                // with the drawn rect.
                if (this.active) {
                    left = 0.0f;
                    top = glowRect.top + fy;
                    right = 0.0f;
                    bottom = glowRect.bottom + fy;
                } else {
                    left = glowRect.left + fx;
                    top = 0.0f;
                    right = glowRect.right + fx;
                    bottom = 0.0f;
                }
                textPaint.setShader(new LinearGradient(left, top, right, bottom, gradientColors, null, Shader.TileMode.MIRROR));
                canvas.clipRect(mainRect, Region.Op.INTERSECT);
                canvas.drawRect(glowRect.left + fx, glowRect.top + fy, glowRect.right + fx, glowRect.bottom + fy, textPaint);
                break;
            case 6745516:
                textPaint.setShader(new LinearGradient(fadeRect.left + fx, 0.0f, fadeRect.right + fx, 0.0f, gradientColors, null, Shader.TileMode.MIRROR));
                // DIFFERENCE removes mainRect from the clip, so this gradient shows only on the
                // crack strips within fadeRect.
                canvas.clipRect(mainRect, Region.Op.DIFFERENCE);
                canvas.drawRect(fadeRect.left + fx, fadeRect.top, fadeRect.right + fx, fadeRect.bottom, textPaint);
                break;
        }
        canvas.restore();
        // Clears the shader so that later fills with textPaint, including the solid fills at the
        // top of the next draw, are not painted with the gradient.
        textPaint.setShader(null);
    }

    public void deactivate() {
        active = false;
    }

    public void activate() {
        active = true;
    }

    public void setOffsetX(float offset) {
        offsetX = offset;
    }

    public void setOffsetY(float offset) {
        offsetY = offset;
    }

    public void setCachedColor(int color) {
        crackColor = color;
    }

    public void applyColor(int color) {
        edgeColor = color;
    }

    public int getBaseColor() {
        return gradientColors[1];
    }

    public void fillGradient(int color) {
        for (int index = 1; index < 6; index++) {
            gradientColors[index] = color;
        }
    }
}
