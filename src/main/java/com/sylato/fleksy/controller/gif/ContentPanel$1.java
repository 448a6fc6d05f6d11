/*
 * Supplies the one-row featured strip of ContentPanel as a GridPagerAdapter. Its query and
 * visibility listener are read from the owning panel on every call, while its index, title and
 * FLEKSY source type stay fixed. Pages narrow once there is more than one, so the next page shows
 * at the edge.
 */
package com.sylato.fleksy.controller.gif;

import android.content.Context;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.MediaContent;

final class ContentPanel$1 extends GridPagerAdapter {
    private ContentPanel owner;
    private int index;

    /**
     * The index is stored here and returned unchanged by getIndex for the adapter's whole life.
     */
    ContentPanel$1(ContentPanel owner, Context context, KeyboardController keyboardController, PageAdapter.SearchListener searchListener, PageAdapter.IndexListener indexListener, int[] indices, int index) {
        super(context, keyboardController, null, null, indices);
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final String getQuery() {
        return owner.getCurrentQuery();
    }

    @Override
    public final int getTitleResId() {
        return R.string.content_featured;
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    @Override
    protected final MediaContent.ContentSource getSourceType() {
        return MediaContent.ContentSource.FLEKSY;
    }

    @Override
    protected final Class getAdapterClass() {
        return null;
    }

    @Override
    public final float getPageWidth(int position) {
        // With getCount() of 3, each page returns 0.875, leaving 0.125 of the width for its
        // neighbour; a lone page returns 1.0 and fills it.
        return getCount() > 1 ? 0.875f : 1.0f;
    }

    @Override
    protected final int getRowCount() {
        return 1;
    }

    @Override
    protected final PageAdapter.VisibilityListener getVisibilityListener() {
        return ContentPanel.access$5700(this.owner);
    }
}
