/*
 * Draws a string centred in its bounds through a StaticLayout, and offers static helpers that
 * measure text and shrink a size until text fits a box. The constructor measures the text and sets
 * the bounds to match. layoutShape then records the centre and an alignment offset and rebuilds
 * the layout at the bounds width, and setText rebuilds it when the text changes. draw moves the
 * canvas to that centre, raises it by half a line and draws the layout with the paint briefly
 * scaled by spacing, while textSize mirrors the paint's size so draw can put it back.
 */
package com.sylato.fleksy.ui.drawables;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public class TextDrawable extends AnimatedShapeDrawable
{

    private boolean includePadding;
    private Layout.Alignment alignment;
    private String text;
    private StaticLayout layout;
    private float offsetY;
    private float textSize;
    private float spacing;
    private float centerY;
    private float offsetX;
    private float centerX;

    {
        // Defaults are set before any constructor body runs; a spacing of 1 means draw does not
        // scale the text.
        includePadding = false;
        spacing = 1f;
        textSize = 0f;
        offsetX = 0f;
        offsetY = 0f;
        centerX = 0f;
        centerY = 0f;
        this.alignment = Layout.Alignment.ALIGN_CENTER;
        this.text = "";
    }

    public TextDrawable() {
        this(0, 0, "", 0f, null);
    }

    public TextDrawable(String text) {
        this(0, 0, text, 0f, null);
    }

    public TextDrawable(String text, Typeface typeface) {
        this(0, 0, text, 0f, typeface);
    }

    public TextDrawable(int color, String text, float textSize, Typeface typeface) {
        this(color, 0, text, textSize, typeface);
    }

    private TextDrawable(int color, int ignored, String text, float textSize, Typeface typeface) {
        super(color, true);

        this.text = text != null ? text : "";

        // Typeface and size must be on the paint before updateBounds, because the bounds are
        // measured with this paint.
        this.textPaint.setTypeface(typeface);
        applyStrokeWidth(textSize);
        updateBounds();

    }

    @Override
    protected void layoutShape(Rect bounds) {
        // Exact centres keep half-pixel positions for odd sizes, such as 50.5 for a width of 101.
        this.centerX = bounds.exactCenterX();
        this.centerY = bounds.exactCenterY();

        switch(this.textPaint.getTextAlign()) {
            case RIGHT: {
                // Integer division: a width of 101 gives an offset of 50, so RIGHT moves the
                // layout 50 right and LEFT moves it 50 left; any other alignment stays centred.
                this.offsetX = bounds.width() / 2;
                break;
            }
            case LEFT: {
                this.offsetX = -bounds.width() / 2;
                break;
            }
            default: {
                this.offsetX = 0;
            }
        }

        // The layout is rebuilt only here and in setText, so alignment and typeface changes show
        // after the next bounds change or text change.
        buildLayout(bounds);
    }

    private void buildLayout(Rect bounds) {
        // Width is clamped to 0 so an empty or inverted rect cannot give StaticLayout a negative
        // wrap width; lines longer than the bounds wrap.
        this.layout = new StaticLayout(this.text, this.textPaint, Math.max(bounds.width(), 0), this.alignment, 1.0F, 0.0F, false);
    }

    @Override
    public void draw(Canvas canvas) {
        // layout stays null until layoutShape or a changed setText has built it, so nothing is
        // drawn before that.
        if(isEnabled() && this.layout != null) {
            canvas.save();
            // lineHeightFor() returns a negative value, so this moves the layout up by about half
            // a line. The layout is drawn at textSize * spacing, the pop scale, and the paint then
            // goes back to textSize.
            canvas.translate(this.centerX + this.offsetX, this.centerY + (float) lineHeightFor(this.textPaint, this.spacing, this.textSize) + this.offsetY);

            this.textPaint.setTextSize(this.textSize * this.spacing);
            this.layout.draw(canvas);
            this.textPaint.setTextSize(this.textSize);

            canvas.restore();
        }
    }

    public final String getText() {
        return this.text;
    }

    public final boolean setText(String text) {
        if(text == null) {
            text = "";
        }

        // Returns false for the same text, including null when the text is already empty, and then
        // keeps the old layout.
        boolean changed = !this.text.equals(text);
        this.text = text;

        if(changed) {
            // The layout is rebuilt at the current bounds, but the bounds are not re-measured;
            // call updateBounds if they should follow the new text.
            buildLayout(getBoundsRect());
        }

        return changed;
    }

    public final void applyStrokeWidth(float strokeWidth) {
        // The size is kept in a field as well, because draw changes the paint's size and puts this
        // value back.
        this.textSize = strokeWidth;
        this.textPaint.setTextSize(strokeWidth);
    }

    public final float getTextSize() {
        return this.textPaint.getTextSize();
    }

    public final void setTextSize(float textSize) {
        applyStrokeWidth(textSize);
    }

    public final Typeface getTypeface() {
        return this.textPaint.getTypeface();
    }

    public final void setTypeface(Typeface typeface) {
        this.textPaint.setTypeface(typeface);
    }

    private void setOffsetX(float offset) {
        this.offsetX = offset;
    }

    private float getOffsetY() {
        return this.offsetY;
    }

    public final void setOffsetY(float offset) {
        this.offsetY = offset;
    }

    public final void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public final Rect updateBounds() {
        // The rect always starts at 0,0; its size is the measured text plus half a line.
        Rect bounds = measureTextBounds(this.textPaint, this.text, this.spacing, this.textSize, this.includePadding);
        setBounds(bounds);
        return bounds;
    }

    public final void enableIncludePadding(boolean includePadding) {
        this.includePadding = includePadding;
    }

    public final boolean isMultiline() {
        // String.split drops trailing empty strings, so two lines give true, but text ending in a
        // single line break splits into one part and gives false.
        String[] split = this.text.split("\r\n|\r|\n");
        return split.length > 1;
    }

    public final int measureWidth() {
        Rect rect = new Rect();
        // These are the ink bounds of the whole string on one line, ignoring line breaks and
        // spacing.
        this.textPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        return rect.width();
    }

    private boolean isFakeBold() {
        return this.textPaint.isFakeBoldText();
    }

    public final void setBold(boolean fakeBold) {
        this.textPaint.setFakeBoldText(fakeBold);
    }

    public final float getSpacing() {
        return this.spacing;
    }

    public final void setSpacing(float spacing) {
        // Spacing is read only in draw and in measurement, so a new value needs no rebuild and
        // shows on the next draw.
        this.spacing = spacing;
    }

    public void reset() {
        setEnabled(true);
        setColor(0);
    }

    /**
     * The paint is measured at strokeWidth * spacing, then left at strokeWidth. Ascent is negative, so the result
     * is negative. For ascent -20 and descent 5 at spacing 1, -25/2 = -12.5 rounds to -12. At
     * spacing 2 the metrics double to -40 and 10, -50/4 rounds to -12, and -12/2 gives -6.
     */
    private static int lineHeightFor(TextPaint textPaint, float spacing, float strokeWidth) {
        textPaint.setTextSize(strokeWidth * spacing);
        int lineHeight = (int)(Math.round((textPaint.ascent() - textPaint.descent()) / (2.0F * spacing)) / spacing);
        textPaint.setTextSize(strokeWidth);
        return lineHeight;
    }

    private static Rect measureTextBounds(TextPaint paint, String text, float spacing, float textSize, boolean includePadding) {
        if(text == null) {
            text = "";
        }

        // Width is the widest line and height the sum of line heights, both from ink bounds. Lines
        // of 30 by 10 and 50 by 12 give 50 wide and 22 high before the half line; with the ascent
        // -20, descent 5 example that adds 12, giving 34.
        String[] split = text.split("\r\n|\r|\n");
        int i = 0;
        int j = 0;

        for(int k = 0; k < split.length; k++) {
            Rect rect = new Rect();
            String s = split[k];

            paint.getTextBounds(s, 0, s.length(), rect);
            j = (int) Math.max(j, rect.width());
            i += rect.height();
        }

        if(includePadding) {
            // Padding adds one font spacing to the width only.
            j = (int)(j + paint.getFontSpacing());
        }

        // lineHeightFor also leaves the paint at textSize, whatever size it had before.
        i += Math.abs(lineHeightFor(paint, spacing, textSize));
        return new Rect(0, 0, j, i);
    }

    public static Rect measureText(String text, float textSize) {
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. A fresh paint means no drawable's paint size changes,
        // and the text is measured at spacing 1 with padding.
        TextPaint textPaint = new TextPaint(1);
        textPaint.setTextSize(textSize);
        Rect bounds = measureTextBounds(textPaint, text, 1.0F, textSize, true);
        return bounds;
    }

    private static boolean fitsWithin(String text, TextPaint textPaint, float boundsWidth, float boundsHeight, float textSize) {
        textPaint.setTextSize(textSize);
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // The layout is as wide as the text's own ink, and the text must then fit within the box
        // in both height and width.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, rect.width(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        boolean fits = staticLayout.getHeight() <= boundsHeight && staticLayout.getWidth() <= boundsWidth && Math.abs(boundsHeight - staticLayout.getHeight()) >= 0.0F && Math.abs(boundsWidth - staticLayout.getWidth()) >= 0.0F;
        return fits;
    }

    // Lowers the text size one point at a time until the text fits the given box.
    public static float fitTextSize(String text, float maxWidth, float maxHeight, float stepSize) {
        Rect rect = new Rect();
        TextPaint textPaint = new TextPaint(1);
        // stepSize is the largest size tried. With stepSize 20 and a text that first fits at 17,
        // sizes 20, 19, 18 and 17 are checked and 17 is returned.
        float textSize = stepSize;
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), rect);
        // Text with no ink, such as empty or blank text, returns stepSize at once.
        if(rect.width() > 0 && rect.height() > 0) {
            boolean fit = fitsWithin(text, textPaint, maxWidth, maxHeight, stepSize);
            while(!fit && textSize > 0.0F) {
                textSize = Math.max(textSize - 1.0F, 0.0F);
                fit = fitsWithin(text, textPaint, maxWidth, maxHeight, textSize);

            }

            // Reaching 0 means no positive size fitted, so stepSize is returned instead of 0, even
            // if the check at 0 passed.
            if(textSize <= 0.0F) {
                textPaint.setTextSize(stepSize);
                return stepSize;
            }
            return textSize;
        }
        return stepSize;
    }
}
