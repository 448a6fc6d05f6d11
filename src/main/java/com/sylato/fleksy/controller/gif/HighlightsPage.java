package com.sylato.fleksy.controller.gif;

import android.content.Context;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.gif.GifPagerAdapter;

/**
 * Highlights page of the content panel: a highlight query fills it with the GIFs found for it.
 */
public abstract class HighlightsPage extends GifPagerAdapter {

    public HighlightsPage(Context context, KeyboardController controller, SearchListener searchListener, IndexListener indexListener) {
        super(ActionTypes.ActionType.HIGHLIGHTS, context, controller, searchListener, indexListener);
    }
}
