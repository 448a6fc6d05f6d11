package com.sylato.fleksy.ui.views.yahoo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.yahoo.mobile.client.share.search.interfaces.IFooterViewHolder;
import com.yahoo.mobile.client.share.search.interfaces.ITabController;

import java.util.List;

/**
 * Footer holder for the search SDK. All tab state and drawing are delegated to the single
 * YahooTabBar added in the constructor.
 */
public class YahooFooterContainer extends RelativeLayout implements IFooterViewHolder {

    private YahooTabBar tabBar;

    public YahooFooterContainer(final Context context, AttributeSet attrs) {
        super(context, attrs);
        tabBar = new YahooTabBar(context);
        addView(tabBar);
    }

    @Override public void setTabController(final ITabController tabController) {
        tabBar.setTabController(tabController);
        requestFocus();
    }

    @Override public void setTabs(final List<String> categories) {
        tabBar.setTabs(categories);
    }

    @Override public void addTab(String categoryName) {
        new StringBuilder("addTab ").append(categoryName);
    }

    /**
     * Position is a fractional tab index during swipes. For example, 1.5 is halfway between the
     * second and third tab, and the bar redraws its indicator from it.
     */
    @Override public void onTabChanged(float position) {
        tabBar.setScrollOffset(position);
    }

}
