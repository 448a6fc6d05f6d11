/*
 * Handles clicks on the chooser's more-options layout by showing every share target in the grid
 * and then hiding that layout.
 */
package com.sylato.fleksy.utils.notifications;

import android.view.View;

final class ShareIntentChooser$1
        implements View.OnClickListener {
    ShareIntentChooser$1(ShareIntentChooser shareintentchooser) {
super();
     chooser = shareintentchooser;
   }

    @Override
    public final void onClick(View view) {
      chooser.refreshTargets();
      chooser.moreButtonLayout.setVisibility(View.GONE);
   }
private ShareIntentChooser chooser;
}
