/*
 * Shows search-result pages supplied by a PageAdapter and draws one status overlay above them: a
 * "no results" label, a fading label or a rotating spinner icon. fadeProgress and spinAnimator
 * together decide which overlay dispatchDraw shows. onSearchEnded sets fadeProgress or starts the
 * endless spin, and onClosed stops everything and returns to page 0. The adapter reports through
 * the SearchListener callbacks, and touch reaches ViewPager only while the adapter says it is
 * dismissible.
 */
package com.sylato.fleksy.ui.views.pagers;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.gif.PageAdapter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;

public class LoadingViewPager
        extends ViewPager
        implements PageAdapter.SearchListener {
    private ThemeManager themeStore;
    /**
     * A copy of the listener, kept so that onIndexSelected can report a selection itself.
     */
    private OnPageChangeListener pageChangeListener;
    private ValueAnimator spinAnimator;
    private float fadeProgress = 0.0F;
    private float spinnerAngle = 0.0F;
    private final TextDrawable fadingLabel = new TextDrawable();
    private final TextDrawable spinnerIcon = new TextDrawable();
    private final TextDrawable noResultsLabel = new TextDrawable();

    public LoadingViewPager(Context context) {
        super(context);
        setWillNotDraw(false);
        setOffscreenPageLimit(1);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(2);
        setId(R.id.contentPagerView);

        themeStore = ThemeManager.getInstance(context);
        spinAnimator = ValueAnimator.ofFloat(0.0F, 360.0F);

        final LoadingViewPager viewPager = this;
        // Every frame stores the new angle and invalidates the pager, and dispatchDraw then
        // rotates the icon by that angle.
        spinAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public final void onAnimationUpdate(ValueAnimator animation) {
                spinnerAngle = ((Float) animation.getAnimatedValue()).floatValue();
                viewPager.invalidate();
            }
        });
        // A null interpolator gives linear motion. Repeat mode RESTART makes each turn go 0 to
        // 360 degrees in 1000 ms. The repeat count is set where the spinner starts.
        spinAnimator.setInterpolator(null);
        spinAnimator.setRepeatMode(ValueAnimator.RESTART);
        spinAnimator.setDuration(1000);

        spinnerIcon.setText(themeStore.getStringValue(R.string.icon_spinner));
        spinnerIcon.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ICONS_KEYBOARD));

        noResultsLabel.setText(context.getString(R.string.noResults));
        noResultsLabel.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.TITILLIUM));
        fadingLabel.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.TITILLIUM));
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try {
            // Needs a PageAdapter to be set before the first touch. An IllegalArgumentException
            // from ViewPager leaves the result false.
            if (((PageAdapter) getAdapter()).isDismissible() && super.onTouchEvent(event)) {
                result = true;
            }
            return result;
        } catch (IllegalArgumentException e) {
            return result;
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;
        try {
            if (((PageAdapter) getAdapter()).isDismissible() && super.onInterceptTouchEvent(event)) {
                result = true;
            }
            return result;
        } catch (IllegalArgumentException e) {
            return result;
        }
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageChangeListener = listener;
        super.setOnPageChangeListener(listener);
    }

    public boolean isSpinnerAllowed() {
        return true;
    }

    /**
     * The listener is called on a later pass of the main loop, so it hears about the index even
     * when the pager was already on that page.
     */
    public final void onIndexSelected(final int index) {
        setCurrentItem(index, false);
        final LoadingViewPager pager = this;
        post(new Runnable() {
            public final void run() {
                if (pager.pageChangeListener != null) {
                    pager.pageChangeListener.onPageSelected(index);
                }
            }
        });
    }

    public final void onToggled(boolean opened) {
        int visibility;
        if (opened) {
            // 0 is VISIBLE and 4 is INVISIBLE, so a closed pager keeps its layout space.
            visibility = 0;
        } else {
            visibility = 4;
        }
        setVisibility(visibility);
    }

    public final void onClosed() {
        if (isSpinnerAllowed()) {
            if (this.fadeProgress > 0.0F) {
                this.fadeProgress = 0.0F;
            }
            // Dropping the repeat count before cancel and end stops the spinner at once instead of
            // letting it finish another turn.
            this.spinAnimator.setRepeatCount(0);
            this.spinAnimator.cancel();
            this.spinAnimator.end();
            invalidate();
            onIndexSelected(0);
        }
    }

    /**
     * A found result sets fadeProgress to 1 and shows the fading label. Otherwise the spinner
     * starts repeating forever, but only when neither the spinner nor a fade is already active.
     */
    public final void onSearchEnded(boolean found) {
        if (isSpinnerAllowed()) {
            this.fadeProgress = 0.0F;
            if (found) {
                this.fadeProgress = 1.0F;
            } else if (!isActive()) {
                this.spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
                this.spinAnimator.start();
            }
            invalidate();
            setCurrentItem(0, false);
        }
    }

    public final void onSearchResult(PageAdapter adapter, final int index) {
        getClass();
        new StringBuilder("findVisibleChildren ").append(getChildCount());
        final LoadingViewPager pager = this;
        final PageAdapter pageAdapter = adapter;
        // Posted so that the pages the adapter has just added are attached before the children are
        // scanned.
        post(new Runnable() {
            public final void run() {
                getClass();
                new StringBuilder("Children ").append(pager.getChildCount());
                boolean allRequiredLoaded = false;
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View v = pager.getChildAt(i);
                    if (v instanceof ViewGroup) {
                        ViewGroup viewGroup = (ViewGroup) v;
                        getClass();
                        new StringBuilder("ChildrenChildren ").append(viewGroup.getChildCount());
                        for (int c = 0; c < viewGroup.getChildCount(); c++) {
                            // The |= does not short-circuit, so every grandchild view is offered
                            // to the adapter. onHostVisible runs if at least one onChildFound call
                            // returned true.
                            allRequiredLoaded |= pageAdapter.onChildFound(viewGroup.getChildAt(c), index);
                        }
                    }
                }
                if (allRequiredLoaded) {
                    pageAdapter.onHostVisible();
                }
            }
        });
    }

    public final int getOffset() {
        return FleksyUtils.getViewVisibility(this);
    }

    public final boolean isActive() {
        // Active means either spinning or showing the fading label.
        return this.spinAnimator.isRunning() || this.fadeProgress > 0.0F;
    }

    public final void onTextRemoved(String text) {
        this.noResultsLabel.setText(text);
    }

    public final void onTextSelected(String text) {
        this.fadingLabel.setText(text);
    }

    /**
     * The overlay is drawn after the children so it sits above the pages. The branches are checked
     * in order, so "no results" needs no fade, zero pages, no spin and an enabled adapter.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (isSpinnerAllowed()) {
            Rect bounds = canvas.getClipBounds();
            PageAdapter adapter = (PageAdapter) getAdapter();
            if (this.fadeProgress == 0.0F && adapter.getCount() == 0 && !this.spinAnimator.isRunning() && adapter.isEnabled()) {
                this.noResultsLabel.setBounds(bounds);
                this.noResultsLabel.setColor(this.themeStore.getColor(R.string.colors_letters));
                this.noResultsLabel.draw(canvas);
            } else if (this.fadeProgress > 0.0F) {
                this.fadingLabel.setBounds(bounds);
                this.fadingLabel.setColor(this.themeStore.getColor(R.string.colors_letters));
                this.fadingLabel.setAlphaFraction(this.fadeProgress, false);
                this.fadingLabel.draw(canvas);
            } else if (this.spinAnimator.isRunning()) {
                canvas.save();
                // save and restore keep the rotation limited to the icon, which turns around the
                // centre of the clip bounds.
                canvas.rotate(this.spinnerAngle, (float) bounds.centerX(), (float) bounds.centerY());
                this.spinnerIcon.setBounds(bounds);
                this.spinnerIcon.setColor(this.themeStore.getColor(R.string.colors_letters));
                this.spinnerIcon.draw(canvas);
                canvas.restore();
            }
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PageAdapter pageAdapter = (PageAdapter) getAdapter();
        if (pageAdapter != null) {
            // A size change asks the adapter to recycle its pages.
            pageAdapter.onRecycle();
        }
        // The spinner gets 1.5 times the max font size value: 40 becomes 60.
        this.spinnerIcon.applyStrokeWidth(((float) FLVars.getMaxFontSize()) * 1.5F);
        this.fadingLabel.applyStrokeWidth((float) FLVars.getMaxFontSize());
        this.noResultsLabel.applyStrokeWidth((float) FLVars.getMaxFontSize());
    }
}
