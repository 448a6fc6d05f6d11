/*
 * A TextView that draws in the shared ANDROID typeface without font padding. It carries helpers
 * that look for a text size letting the text fit a given width and height with at least minGap
 * pixels to spare on both axes. Each probe sets the size on the view's own TextPaint and lays the
 * text out in a StaticLayout whose width is the text's bounding-box width. Probing therefore also
 * changes the paint the view draws with.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;

public class AutoSizeTextView extends TextView {
    private int minGap;
    private String sourceText;

    public AutoSizeTextView(Context context) {
        super(context);
        this.minGap = 0;
        // 128 is Paint.SUBPIXEL_TEXT_FLAG, added to the existing paint flags.
        this.setPaintFlags(this.getPaintFlags() | 128);
        this.setIncludeFontPadding(false);
        this.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
    }

    public void setInputType(int type) {
        super.setInputType(type);
        // The typeface is applied again after the superclass call, which can change the typeface
        // for some input types.
        this.setTypeface(FontManager.getInstance(this.getContext()).getTypeface(FontManager.FontType.ANDROID));
    }

    private void setMinGap(int minGap) {
        this.minGap = minGap;
    }

    /**
     * Lowers the size by 1px per pass from startSize until it fits; if the text fits first at 17
     * starting from 20, it probes 20, 19, 18 and 17 and returns 17. Empty or invisible text skips
     * the loop and returns startSize. If the size reaches 0, the paint is reset to startSize and
     * startSize is returned.
     */
    private float computeFittingSize(float maxWidth, float maxHeight, float startSize) {
        float size = startSize;
        String text = this.getText().toString();
        Rect bounds = new Rect();
        TextPaint paint = this.getPaint();
        paint.setTextSize(size);
        paint.getTextBounds(text, 0, text.length(), bounds);
        if(bounds.width() > 0 && bounds.height() > 0) {
            boolean fits = false;
            do {
                paint = this.getPaint();
                paint.setTextSize(size);
                bounds = new Rect();
                text = this.getText().toString();
                paint.getTextBounds(text, 0, text.length(), bounds);
                StaticLayout layout = new StaticLayout(this.getText(), paint, bounds.width(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false);
                if(layout.getHeight() <= maxHeight && layout.getWidth() <= maxWidth) {
                    // Fitting also requires at least minGap pixels of slack in both height and
                    // width; with minGap 0, any layout within the bounds passes.
                    if(Math.abs(maxHeight - ((float)layout.getHeight())) >= (float)this.minGap && Math.abs(maxWidth - ((float)layout.getWidth())) >= (float)this.minGap) {
                        fits = true;
                    }
                }

                // Clamps at zero so the loop ends after a 0 size instead of probing negative
                // sizes.
                if(!fits && size > 0f) {
                    size = Math.max(size - 1f, 0f);
                }
            }
            while(!fits && size > 0f);

            if(size <= 0f) {
                this.getPaint().setTextSize(startSize);
                return startSize;
            }

            return size;
        }

        return startSize;
    }

    /**
     * True when the text measured at startSize has a non-empty bounding box; an empty string gives
     * false. It leaves the paint at startSize.
     */
    private boolean hasVisibleText(float startSize) {
        String text = this.getText().toString();
        Rect bounds = new Rect();
        TextPaint paint = this.getPaint();
        paint.setTextSize(startSize);
        paint.getTextBounds(text, 0, text.length(), bounds);
        if(bounds.width() > 0 && bounds.height() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Runs the same single fit test as one pass of computeFittingSize's loop, at textSize, and
     * leaves the paint at that size.
     */
    private boolean fitsInBounds(float maxWidth, float maxHeight, float textSize) {
        boolean result = false;
        TextPaint paint = this.getPaint();
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        String text = this.getText().toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        StaticLayout layout = new StaticLayout(this.getText(), paint, bounds.width(), Layout.Alignment.ALIGN_NORMAL, 0f, 0f, false);
        if(layout.getHeight() <= maxHeight && layout.getWidth() <= maxWidth) {
            if(Math.abs(maxHeight - ((float)layout.getHeight())) >= (float)this.minGap && Math.abs(maxWidth - ((float)layout.getWidth())) >= (float)this.minGap) {
                result = true;
            }
        }

        return result;
    }
}
