/*
 * A horizontally scrolling tab bar tied to a ViewPager. setViewPager registers the strip as the
 * page-change listener and builds one equal-width TabView per adapter page, and each tab switches
 * to its page through TabClickListener. While the pager scrolls, onPageScrolled records the
 * position and fraction, scrolls the strip to follow and redraws. onDraw then paints an indicator
 * bar under the current tab that slides toward the next tab in proportion to the fraction. TabView
 * reads indicatorColor for its label color.
 */
package com.sylato.fleksy.settings.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.AppUtils;

public class PagerTabStrip extends HorizontalScrollView implements
        ViewPager.OnPageChangeListener {

    // A View contained in the HorizontalScrollView
    private LinearLayout tabContainer;

    /**
     * Thickness of the indicator bar: 2 dp converted to pixels.
     */
    private final int indicatorHeight = (int) AppUtils.dpToPx(2);
    private int tabCount = 0;
    private int selectedPosition = 0;
    /**
     * How far, from 0 to 1, the pager has moved from selectedPosition toward the next page.
     */
    private float positionOffset = 0.f;
    private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    int indicatorColor;

    ViewPager viewPager;
    /**
     * The last scroll target, used to skip scrollTo calls that would not move the strip.
     */
    private int lastScrollX = 0;

    public PagerTabStrip(Context context) {
        this(context, null);
    }

    public PagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Stretches the tab container to the strip's width, so the weighted tabs fill it.
        setFillViewport(true);
        setWillNotDraw(false);

        indicatorColor = getResources().getColor(R.color.abc_primary_text_material_light);

        tabContainer = new LinearLayout(context);
        tabContainer.setWeightSum(1.0f);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabContainer);

        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    public final void setViewPager(ViewPager pager) {
        this.viewPager = pager;
        // The pager must already have its adapter; the tabs are built from its count and page
        // titles.
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // setOnPageChangeListener replaces any listener already set on the pager.
        pager.setOnPageChangeListener(this);
        populateTabs();
    }

    private void populateTabs() {
        // Clears the old tabs, so calling setViewPager again does not add duplicates.
        tabContainer.removeAllViews();

        tabCount = viewPager.getAdapter().getCount();

        for (int i = 0; i < tabCount; i++) {
            // getPageTitle must return non-null for every page, because toString is called on it.
            TabView tabView = new TabView(this, getContext(), viewPager.getAdapter().getPageTitle(i).toString());
            tabView.setOnClickListener(new TabClickListener(this, i));
            // Each tab gets weight 1/count out of weightSum 1; 4 pages give 0.25 each, so the tabs
            // share the width evenly.
            tabContainer.addView(tabView, i, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f / viewPager.getAdapter().getCount()));
        }

        selectedPosition = viewPager.getCurrentItem();
        scrollToTab(selectedPosition, 0);
    }

    /**
     * Scrolls so that the tab's left edge plus offsetPixel lines up with the strip's left edge.
     * Tab left 400 with offset 60 scrolls to x=460.
     */
    private void scrollToTab(int centeredPosition, int offsetPixel) {
        // With no tabs there is no child to measure, so the method returns early.
        if (tabCount == 0) {
            return;
        }

        int newScrollX = tabContainer.getChildAt(centeredPosition).getLeft()
                + offsetPixel;

        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }

        final int height = getHeight();

        indicatorPaint.setColor(indicatorColor);

        // default: line below current tab
        View currentTab = tabContainer.getChildAt(selectedPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();

        // if there is an offset, start interpolating left and right coordinates between current and next tab
        if (positionOffset > 0f && selectedPosition < (tabCount - 1)) {

            // The next tab exists because selectedPosition is below tabCount - 1.
            View nextTab = tabContainer.getChildAt(selectedPosition + 1);
            final float nextTabLeft = nextTab.getLeft();
            final float nextTabRight = nextTab.getRight();

            // Linear blend between the two tabs: with offset 0.25, current left 0 and next left
            // 200, lineLeft becomes 50.
            lineLeft = (positionOffset * nextTabLeft + (1.0f - positionOffset)
                    * lineLeft);
            lineRight = (positionOffset * nextTabRight + (1.0f - positionOffset)
                    * lineRight);
        }

        // The bar spans the bottom indicatorHeight pixels of the strip.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height,
                indicatorPaint);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Once the pager settles, the strip snaps to the current tab with no offset, which clears
        // any partial scroll.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        // ViewPager reports the leftmost visible page as position, so the offset is always
        // measured toward the tab to its right.
        selectedPosition = position;
        this.positionOffset = positionOffset;
        // The pixel offset is the fraction of this tab's width: offset 0.5 on a 200 px tab adds
        // 100 px.
        scrollToTab(position, (int) (positionOffset * tabContainer.getChildAt(position).getWidth()));
        invalidate();

    }

    /**
     * Selection is tracked through onPageScrolled and onPageScrollStateChanged instead.
     */
    @Override
    public void onPageSelected(int position) {
    }
}
