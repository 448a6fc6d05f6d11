/*
 * Supplies a two-row GridPagerAdapter for ContentPanel that shrinks when its content fits in one
 * row. getPageHeight and getFooterHeight apply the same test: whether the first page holds no more
 * items than getColumnCount(). When it does, the page height collapses to the footer's height and
 * the footer is halved. Query and visibility listener come from the owner on each call.
 */
package com.sylato.fleksy.controller.gif;

import android.content.Context;
import android.view.View;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.utils.DeviceUtils;

final class ContentPanel$2 extends GridPagerAdapter {
    private ContentPanel owner;
    private int index;

    ContentPanel$2(ContentPanel owner, Context context, KeyboardController keyboardController, PageAdapter.SearchListener searchListener, PageAdapter.IndexListener indexListener, int[] indices, int index) {
        super(context, keyboardController, null, null, indices);
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final String getQuery() {
        return owner.getCurrentQuery();
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    @Override
    protected final int getPageHeight(View footer) {
        // The isEmpty check guards get(0); with no pages, both methods fall back to the superclass
        // sizes. With 4 columns and 3 items on page one, the footer's height is used instead of
        // the grid height.
        if (!this.pages.isEmpty() && this.pages.get(0).size() <= getColumnCount()) {
            return footer.getHeight();
        }
        return super.getPageHeight(footer);
    }

    @Override
    public final int getFooterHeight() {
        // Integer halving, so a 201 px footer becomes 100.
        int footerHeight = !this.pages.isEmpty() && this.pages.get(0).size() <= getColumnCount() ? super.getFooterHeight() / 2 : super.getFooterHeight();
        return footerHeight;
    }

    @Override
    protected final Class getAdapterClass() {
        return null;
    }

    @Override
    public final float getPageWidth(int position) {
        return getCount() > 1 ? 0.875f : 1.0f;
    }

    @Override
    protected final int getRowCount() {
        // Two rows per page, against one row for the featured strip in ContentPanel$1.
        DeviceUtils.isLandscape();
        return 2;
    }

    @Override
    protected final PageAdapter.VisibilityListener getVisibilityListener() {
        return ContentPanel.access$5700(this.owner);
    }
}
