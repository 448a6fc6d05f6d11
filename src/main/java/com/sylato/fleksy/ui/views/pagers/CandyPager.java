/*
 * Shows a short row of text strings as overlapping pages, drawing the current one in a focus
 * colour and fading the others by the side scale. setPages measures each string with a shared
 * TextDrawable and chooses a negative page margin so that neighbouring pages overlap. It then
 * loads at most nine strings into the list that the adapter reads and selects a page.
 * setCurrentItem stores the current position and invalidates the old and new page views, which it
 * finds by the tag "CandyPager" plus the position. Each page view compares its own position with
 * that field when it draws, and because touch is never handled, only calls change the page.
 */
package com.sylato.fleksy.ui.views.pagers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.InstallDate;
import com.sylato.fleksy.utils.PopupManager;

import java.util.ArrayList;

public final class CandyPager
        extends FLViewPager {
    /**
     * Used only to measure text widths in setPages; each page label is built with its typeface, so
     * measured and drawn widths agree.
     */
    private final TextDrawable measurer = new TextDrawable();
    /**
     * Negative overlap used whenever the pager is not circular.
     */
    private final int centerMargin;
    private boolean circular = false;
    private int pageMargin = 0;
    private int currentPosition = 0;
    /**
     * Backing list for the adapter: getCount is its size and each page view takes its text from it
     * by position.
     */
    private ArrayList<String> pageTexts;
    /**
     * Alpha factor for pages other than the current one; 1.0 draws them as strongly as the focused
     * page.
     */
    private float sideScale = 1.0F;
    private int spareIntD;
    private float spareFloatF;
    private String spareString;
    private SharedPreferences spareRefsR;
    private KeyboardController spareAdapterJ;
    private InstallDate spareKindK;
    private CandyPagerAdapter pagerAdapter;

    private ThemeManager themeStore;
    @SuppressWarnings("unused")
    private ValueAnimator unusedAnimator;
    private float spareFloatB;
    private int spareIntP;

    public CandyPager(Context context, KeyboardController adapterJ) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        setOverScrollMode(2);
        setTag("CandyPager");

        PreferenceManager.getDefaultSharedPreferences(context);

        themeStore = ThemeManager.getInstance(context);
        InstallDate.getInstance(context);

        // Two thirds of the screen width, negated: on a 1080 px screen this gives -720, so each
        // page overlaps its neighbour by 720 px.
        centerMargin = (int) ((6.0F / 9.0F) * -DeviceUtils.getScreenWidth(getContext()));
        pageMargin = centerMargin;
        setPageMargin(pageMargin);

        pagerAdapter = new CandyPagerAdapter();
        // The list is created before setAdapter so that getCount has a list to read as soon as the
        // pager asks for its count.
        pageTexts = new ArrayList();
        setAdapter(pagerAdapter);

        // Keeps up to nine pages alive on each side, which covers the nine-string cap in setPages,
        // so every page view stays attached and findViewWithTag can reach it.
        setOffscreenPageLimit(9);
    }

    // Touch input is ignored; pages are only changed programmatically.
    public final boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Never intercepting means the pager itself never starts a drag.
     */
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    private String getPageText(int position) {
        return pageTexts.get(position);
    }

    private boolean isLinear() {
        return !circular;
    }

    public final float getSideScale() {
        return sideScale;
    }

    public final void setSideScale(float sideScale) {
        this.sideScale = sideScale;
    }

    @SuppressWarnings("unused")
    private int marginForScale(float scale) {
        return (int) (-DeviceUtils.getScreenWidth(getContext()) * (1.0F - 1.0F / scale));
    }

    private int getCenterMargin() {
        return centerMargin;
    }

    @SuppressWarnings("unused")
    private int getPeekMargin() {
        return (int) ((8.0F / 30.0F) * DeviceUtils.getScreenWidth(getContext()));
    }

    public final void clearPages() {
        pageTexts.clear();
        // Because getItemPosition returns POSITION_NONE, this notify removes every existing page
        // view.
        pagerAdapter.notifyDataSetChanged();
    }

    public final void setPages(String[] pages, int current, boolean circular) {
        ArrayList arrayList = this.pageTexts;
        arrayList.clear();
        // Any open popup is dismissed before the page content changes.
        PopupManager.dismissCurrent();
        // The measurer gets the same FLVars.getMinFontSize() value that CandyPageView passes to
        // its label.
        measurer.applyStrokeWidth((float) FLVars.getMinFontSize());

        TextDrawable textDrawable = this.measurer;
        FontManager instance = FontManager.getInstance(getContext());
        FontManager.FontType fontType = FontManager.FontType.FLEKSY;
        textDrawable.setTypeface(instance.getTypeface(fontType));
        this.circular = circular;

        int requiredMargin;
        if (circular) {
            // Circular mode fits every page on screen: with 4 pages on a 1080 px screen the margin
            // is (1 - 1/4) * -1080 = -810, leaving a 270 px stride, and 4 * 270 = 1080.
            requiredMargin = (int) ((1.0F - 1.0F / pages.length) * -DeviceUtils.getScreenWidth(getContext()));
        } else {
            requiredMargin = centerMargin;
        }
        pageMargin = requiredMargin;

        // Width a label may use before the overlap has to shrink: 8/30 of 1080 px is 288 px.
        int maxWidth = (int) ((8.0F / 30.0F) * DeviceUtils.getScreenWidth(getContext()));
        setPageMargin(pageMargin);
        int marginToConsume = 0;
        for (int i = 0; i < 9; i++) {
            if (i >= pages.length) {
                break;
            }
            String value = pages[i];
            measurer.setText(value);
            // How far this text overruns maxWidth; a 400 px string against 288 gives 112.
            int textWidth = measurer.measureWidth() - maxWidth;
            // Shrink the overlap so the widest text still fits.
            if (textWidth > 0 && textWidth > marginToConsume) {
                // The excess is always added to requiredMargin, not to the current margin, so only
                // the largest excess counts: -720 + 112 = -608. If the sum reaches zero or more,
                // the margin is clamped to 0.
                if ((requiredMargin + textWidth) < 0) {
                    setPageMargin(requiredMargin + textWidth);
                } else {
                    setPageMargin(0);
                }
                pageMargin = getPageMargin();
                // Records the largest excess so far, so a narrower string later cannot undo a
                // bigger shrink.
                marginToConsume = textWidth;
            }
            // A null entry ends loading, and strings after it are dropped.
            if (value != null) {
                arrayList.add(value);
            } else {
                break;
            }
        }
        pagerAdapter.notifyDataSetChanged();
        // Runs after the notify so that the pager already knows the new page count.
        setCurrentItem(current, false);
    }

    /**
     * In circular mode the pager always rests on the middle page (for 5 pages, page 2), while
     * currentPosition still takes the requested index, so only the highlight moves.
     */
    public final void setCurrentItem(int position, boolean smoothScroll) {
        PopupManager.dismissCurrent();
        if (isLinear()) {
            super.setCurrentItem(position, smoothScroll);
        } else {
            super.setCurrentItem(pageTexts.size() / 2, false);
        }

        // Old current page.
        String tag = "CandyPager" + currentPosition;
        View CandyPageView = findViewWithTag(tag);
        if (CandyPageView != null) {
            CandyPageView.invalidate();
        }

        // Must be updated between the two lookups: the first invalidates the page losing focus and
        // the second the page gaining it.
        currentPosition = position;

        // Redraw the view at the new position.
        tag = "CandyPager" + currentPosition;
        CandyPageView = findViewWithTag(tag);
        if (CandyPageView != null) {
            CandyPageView.invalidate();
        }
    }

    /**
     * One page per string; its text is fixed at creation and its tag matches the one
     * setCurrentItem looks up.
     */
    private final class CandyPageView
            extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float spareFloatC = 0.0F;
        private CandyPager owner;
        private TextDrawable label;
        private final int position;

        public CandyPageView(Context context, int position, String text) {
            super(context);
            owner = CandyPager.this;
            label = new TextDrawable(0, text, FLVars.getMinFontSize(), owner.measurer.getTypeface());
            this.position = position;
            String tag = "CandyPager" + position;
            this.setTag(tag);
        }

        protected final void onDraw(Canvas canvas) {
            int colorValue = owner.themeStore.getColor(R.string.colors_homerow);
            this.paint.setColor(colorValue);
            int opacity = (int) (Color.alpha(colorValue) * 0.0F);
            this.paint.setAlpha(opacity);

            // Current page
            boolean isCenter = (this.position == owner.currentPosition);

            // Determine the color.
            int colorId = isCenter ? R.string.colors_candyfocus
                    : R.string.colors_candy;
            int colorValue1 = owner.themeStore.getColor(colorId);
            this.label.setColor(colorValue1);

            // Determine the alpha of the current color.
            // For the center : 1.0 Side: scale.
            int alpha = Color.alpha(colorValue1);
            // With an alpha of 255 and a sideScale of 0.5, side pages draw at 127.
            float factor = isCenter ? 1.0F : owner.sideScale;
            this.label.setAlpha((int) (alpha * factor));
            this.label.draw(canvas);
        }

        protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The label is laid out across the whole page area.
            this.label.setBounds(0, 0, w, h);
        }
    }

    private final class CandyPagerAdapter
            extends PagerAdapter {
        private CandyPager owner;

        private CandyPagerAdapter() {
            owner = CandyPager.this;
        }

        public final int getCount() {
            return owner.pageTexts.size();
        }

        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public final void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Every page view is rebuilt on each notifyDataSetChanged, so new texts and positions
         * always take effect.
         */
        public final int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            // The constructor tags the view with its position, which lets setCurrentItem find it
            // later.
            CandyPageView candyPageView = new CandyPageView(context, position, (String) owner.pageTexts.get(position));
            container.addView(candyPageView);
            return candyPageView;
        }
    }
}
