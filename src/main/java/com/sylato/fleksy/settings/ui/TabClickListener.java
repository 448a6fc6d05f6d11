/*
 * Click handler for one tab of a PagerTabStrip: moves the strip's ViewPager to this tab's fixed
 * page index.
 */
package com.sylato.fleksy.settings.ui;

import android.view.View;

final class TabClickListener implements View.OnClickListener {
    private PagerTabStrip strip;
    private int position;

    TabClickListener(PagerTabStrip pagerTabStrip, int i) {
        strip = pagerTabStrip;
        position = i;
    }

    @Override
    public final void onClick(View view) {
        // The pager's page-change callbacks then scroll the strip and move its indicator.
        strip.viewPager.setCurrentItem(position);
    }
}
