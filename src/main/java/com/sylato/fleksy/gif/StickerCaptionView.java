/*
 * A caption text view that, whenever it is resized, limits its lines to what fits between its
 * vertical padding.
 */
package com.sylato.fleksy.gif;

import android.content.Context;
import android.widget.TextView;

final class StickerCaptionView extends TextView {
    private ImojiPage.ItemAdapter owner;

    StickerCaptionView(ImojiPage.ItemAdapter adapter, Context context) {
        super(context);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A partial line is dropped: height 100, padding 10 on each side and line height 25 give 3
        // lines.
        super.onSizeChanged(w, h, oldw, oldh);
        // Show as many lines as fit into the padded height
        setMaxLines((h - (getPaddingBottom() + getPaddingTop())) / getLineHeight());
    }
}
