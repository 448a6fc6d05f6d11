/*
 * Draws a sticker tile. It paints a background rectangle inside the padding, using a color stored
 * by setBackgroundColor, and shows a category icon glyph while no image drawable is set.
 * ImageView's own drawing puts the image on top.
 */
package com.sylato.fleksy.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.FLVars;

final class StickerTileView extends ImageView {
    private int backgroundColor;
    private final Rect backgroundRect = new Rect();
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt from the outer page's theme on every resize.
     */
    private TextDrawable placeholder = new TextDrawable();
    private ImojiPage.ItemAdapter owner;

    StickerTileView(ImojiPage.ItemAdapter adapter, Context context) {
        super(context);
        // Kept so the placeholder can read the outer page's resources and fonts.
        this.owner = adapter;
    }

    @Override
    public final void setBackgroundColor(int backgroundColor) {
        // Stores the color for onDraw instead of calling ImageView's version, so the color fills
        // only the padded rectangle.
        this.backgroundColor = backgroundColor;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        this.backgroundPaint.setColor(this.backgroundColor);
        canvas.drawRect(this.backgroundRect, this.backgroundPaint);
        // Category icon is shown until an image has been set
        if (getDrawable() == null) {
            this.placeholder.draw(canvas);
        }
        // Base drawing comes last so a loaded image covers the background and placeholder.
        super.onDraw(canvas);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangle stays inside the padding; the placeholder bounds cover the full view.
        this.backgroundRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        this.placeholder.setText(this.owner.getOuter().resources.getStringValue(R.string.icon_imoji_categories));
        this.placeholder.setTypeface(this.owner.getOuter().colorScheme.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
        // The placeholder stroke width is twice the max font size.
        this.placeholder.applyStrokeWidth((float) (FLVars.getMaxFontSize() << 1));
        this.placeholder.setColor(this.owner.getOuter().resources.getColor(R.string.colors_letters));
        this.placeholder.setBounds(0, 0, w, h);
    }
}
