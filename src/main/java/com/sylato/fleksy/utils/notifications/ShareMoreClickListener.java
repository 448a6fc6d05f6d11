/*
 * On tap, asks the chooser to refresh its adapter, then hides the more button so it fires only
 * once.
 */
package com.sylato.fleksy.utils.notifications;

import android.view.View;

final class ShareMoreClickListener implements View.OnClickListener {

    private ShareIntentChooser chooser;

    ShareMoreClickListener(ShareIntentChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public final void onClick(View v) {
        chooser.refreshAdapter();
        chooser.moreButton.setVisibility(View.GONE);
    }
}
