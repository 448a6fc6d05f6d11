/*
 * One tab of a PagerTabStrip, which draws its page title as a bold TextLabel covering the whole
 * view. The label color is read again from the strip's indicatorColor on every draw, so a color
 * change on the strip reaches the tab at its next redraw. The label's bounds follow the view's
 * size.
 */
package com.sylato.fleksy.settings.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextLabel;

final class TabView extends View {

    private PagerTabStrip strip;
    private TextLabel label;

    public TabView(PagerTabStrip pagerTabStrip, Context context, String str) {
        super(context);
        strip = pagerTabStrip;
        setFocusable(true);
        label = new TextLabel(pagerTabStrip.indicatorColor, str, getResources().getDimension(R.dimen.abc_text_size_subhead_material), null);
        label.setBold(true);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        label.setColor(strip.indicatorColor);
        label.draw(canvas);
    }

    @Override
    protected final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // Label bounds match the full view, so the text is laid out within the tab's current size.
        label.setBounds(0, 0, i, i2);
    }
}
