/*
 * A LoadingViewPager for ContentPanel.LetterTab whose isSpinnerAllowed always answers false.
 */
package com.sylato.fleksy.controller.gif;

import android.content.Context;

import com.sylato.fleksy.ui.views.pagers.LoadingViewPager;

final class ContentPanel$LetterTab$2 extends LoadingViewPager {
    private ContentPanel.LetterTab owner;

    ContentPanel$LetterTab$2(ContentPanel.LetterTab letterTab, Context context) {
        super(context);
    }

    @Override
    public final boolean isSpinnerAllowed() {
        return false;
    }
}
