/*
 * Gives ContentPanel a BasePage that, unlike the pager adapters, is built without an index array.
 * It reads the current query and visibility listener from the owning panel on every call and
 * reports the fixed index passed to its constructor.
 */
package com.sylato.fleksy.controller.gif;

import android.content.Context;

import com.sylato.fleksy.controller.KeyboardController;

final class ContentPanel$4 extends BasePage {
    private ContentPanel owner;
    private int index;

    ContentPanel$4(ContentPanel owner, Context context, KeyboardController keyboardController, PageAdapter.SearchListener searchListener, PageAdapter.IndexListener indexListener, int index) {
        super(context, keyboardController, null, null);
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final String getQuery() {
        // Not cached, so a change to the panel's query is seen on the next call.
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
    protected final PageAdapter.VisibilityListener getVisibilityListener() {
        return ContentPanel.access$5700(this.owner);
    }
}
