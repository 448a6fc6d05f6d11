/*
 * Supplies a two-row GifPagerAdapter for ContentPanel. It takes the search query and visibility
 * listener from the owning panel each time they are asked for, and keeps the index it was built
 * with.
 */
package com.sylato.fleksy.controller.gif;

import android.content.Context;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.utils.DeviceUtils;

final class ContentPanel$3 extends GifPagerAdapter {
    private ContentPanel owner;
    private int index;

    ContentPanel$3(ContentPanel owner, Context context, KeyboardController keyboardController, PageAdapter.SearchListener searchListener, PageAdapter.IndexListener indexListener, int[] indices, int index) {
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
    protected final Class getAdapterClass() {
        return null;
    }

    @Override
    public final float getPageWidth(int position) {
        // With two or more pages each returns 0.75, leaving a quarter of the width to show the
        // next page; a single page gets 1.0.
        return getCount() > 1 ? 0.75f : 1.0f;
    }

    @Override
    protected final int getRowCount() {
        DeviceUtils.isLandscape();
        return 2;
    }

    @Override
    protected final PageAdapter.VisibilityListener getVisibilityListener() {
        return ContentPanel.access$5700(this.owner);
    }
}
