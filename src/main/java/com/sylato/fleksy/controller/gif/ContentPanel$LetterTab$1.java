/*
 * A View for ContentPanel.LetterTab that draws the TextDrawable held in its tag. onSizeChanged
 * sets alignment, typeface, stroke and bounds for each new size, and onDraw sets colour and scale
 * before drawing. The tag must therefore hold a TextDrawable before the view is first sized or
 * drawn.
 */
package com.sylato.fleksy.controller.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.view.View;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.FLVars;

final class ContentPanel$LetterTab$1 extends View {
    private ContentPanel.LetterTab owner;

    ContentPanel$LetterTab$1(ContentPanel.LetterTab letterTab, Context context) {
        super(context);
        this.owner = letterTab;
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        TextDrawable textDrawable = (TextDrawable) getTag();
        textDrawable.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        // The typeface comes from the colour scheme of the owner's this$0.
        textDrawable.setTypeface(this.owner.this$0.colorScheme.getTypeface(FontManager.FontType.FLEKSY));
        textDrawable.applyStrokeWidth((float) FLVars.getMinFontSize());
        // The left edge is inset by four crack sizes; a crack size of 3 gives bounds from x=12 to
        // w.
        textDrawable.setBounds(FLVars.getCrackSize() * 4, 0, w, h);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextDrawable textDrawable = (TextDrawable) getTag();
        // The colour is reapplied from the panel's resources on every draw.
        textDrawable.setColor(this.owner.this$0.resources.getColor(R.string.colors_letters));
        textDrawable.setScale(0.5f, true);
        textDrawable.draw(canvas);
    }
}
