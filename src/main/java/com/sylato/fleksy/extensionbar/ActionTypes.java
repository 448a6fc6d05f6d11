/*
 * Runs a vertical panel with a paged content area above a bottom bar that holds a letters button
 * and a horizontally scrolling row of tabs. One page adapter per content type is built up front
 * and stored by the type's ordinal; switching type swaps the pager's adapter and has that adapter
 * rebuild the tab row. Pager page-change events go to the tab row, which scrolls the selected tab
 * toward the middle and forwards each event to whichever adapter the pager currently holds.
 * Visibility follows vertical translation: zero counts as shown, the content height parks the
 * panel below, and animators move between the two while telling the adapter about focus changes.
 */
package com.sylato.fleksy.extensionbar;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.controller.gif.EmojiPage;
import com.sylato.fleksy.gif.GifPagerAdapter;
import com.sylato.fleksy.gif.GridPage;
import com.sylato.fleksy.gif.ImojiPage;
import com.sylato.fleksy.controller.gif.HighlightsPage;
import com.sylato.fleksy.gif.PageAdapter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.pagers.LoadingViewPager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.analytics.EventTracker;

import org.json.JSONObject;

public class ActionTypes extends LinearLayout {
    private KeyboardController controller;
    /**
     * Sized by the sentinel's ordinal, so there is one slot for each constant declared before
     * NUMBER_OF_ADAPTERS, indexed by ordinal through adapterFor.
     */
    private PageAdapter[] adapters = new PageAdapter[ActionType.NUMBER_OF_ADAPTERS.ordinal()];
    private LoadingViewPager pager;
    private LinearLayout bottomBar;
    private TabScroller tabScroller;
    private LettersIcon lettersIcon;
    /**
     * Kept in step with the pager's adapter by the constructor and setType; layoutBar and
     * animateBar read it to decide whether to log the closing event.
     */
    private ActionType currentType = ActionType.EMOJI;

    /**
     * The row is wrap_content wide so it can grow past the scroller's width and be scrolled
     * sideways.
     */
    private final class TabScroller extends HorizontalScrollView {
        private TabRow row;

        /**
         * Serves both as the pager's page-change listener and as the index listener handed to
         * every adapter; its children are the tabs an adapter adds in populateLayout.
         */
        private final class TabRow extends LinearLayout implements ViewPager.OnPageChangeListener, PageAdapter.IndexListener {
            private TabScroller scroller;

            public TabRow(Context context) {
                super(context);
                this.scroller = TabScroller.this;
            }

            /**
             * For swipeable adapters the pager position is turned into a tab index with mapIndex,
             * and that mapped index is what the adapter receives at the end; for other adapters
             * the raw position passes straight through.
             */
            public final void onPageSelected(int index) {
                PageAdapter adapter = ActionTypes.this.currentAdapter();
                if (adapter.isSwipeable()) {
                    // Read before setCurrentIndex so the tab that lost the highlight can be
                    // redrawn afterwards.
                    int oldIndex = adapter.getCurrentIndex();
                    View oldItem = getChildAt(oldIndex);
                    index = adapter.mapIndex(index);
                    View newItem = getChildAt(index);
                    if (newItem != null) {
                        // Despite its name this is the tab's horizontal centre, and the target is
                        // half the row width less half the letters icon width. Example: centre
                        // 700, row 1000, icon 100 gives a target of 450; with scrollX 0 the row
                        // scrolls by 250. Tabs left of the target don't scroll while the row is at
                        // its start, and once scrolled the delta can be negative and scroll back.
                        float viewRightX = newItem.getX() + ((float) (newItem.getWidth() / 2));
                        float viewLeftX = (float) ((this.getWidth() / 2) - (ActionTypes.this.lettersIcon.getWidth() / 2));
                        int scrollOffset = scroller.getScrollX();
                        if (viewRightX > viewLeftX || scrollOffset > 0) {
                            scroller.smoothScrollBy((int) (viewRightX - (viewLeftX + (float) scrollOffset)), 0);
                        }
                        // The current index is only moved when a tab exists at the mapped index.
                        adapter.setCurrentIndex(index);
                        newItem.invalidate();
                    }

                    if (oldItem != null) {
                        oldItem.invalidate();
                    }
                }

                ActionTypes.this.currentAdapter().onPageSelected(index);
            }

            /**
             * -1 means no tab; the child-count checks skip indexes the row does not hold, so only
             * existing tabs are redrawn to move the highlight.
             */
            public final void onIndexChanged(int oldIndex, int newIndex) {
                if (oldIndex != -1 && oldIndex < this.getChildCount()) {
                    this.getChildAt(oldIndex).invalidate();
                }

                if (newIndex != -1 && newIndex < this.getChildCount()) {
                    this.getChildAt(newIndex).invalidate();
                }
            }

            public final void onPageScrolled(int index, float xOffsetPercentage, int xOffsetPx) {
                ActionTypes.this.currentAdapter().onPageScrolled(index, xOffsetPercentage, xOffsetPx);
            }

            public final void onPageScrollStateChanged(int state) {
                // The adapter gets the pager's current item together with the new state before the
                // plain state callback.
                ActionTypes.this.currentAdapter().onItemRangeChanged(ActionTypes.this.pager.getCurrentItem(), state);
                ActionTypes.this.currentAdapter().onPageScrollStateChanged(state);
            }
        }

        public TabScroller(Context context) {
            super(context);
            this.row = new TabRow(context);
            // -2 and -1 are WRAP_CONTENT and MATCH_PARENT.
            this.row.setLayoutParams(new FrameLayout.LayoutParams(-2, -1));
            this.addView(this.row);
            // Stretches the row to the full width when its tabs are narrower than the scroller.
            this.setFillViewport(true);
            this.setHorizontalScrollBarEnabled(false);
        }
    }

    /**
     * The pager and the tab row must exist before the adapters, since each adapter is handed both;
     * the panel then attaches itself to the given parent.
     */
    public ActionTypes(Context context, KeyboardController controller, ViewGroup parent) {
        super(context);
        this.controller = controller;
        this.setOrientation(VERTICAL);

        this.pager = new LoadingViewPager(context);
        this.bottomBar = new LinearLayout(context);
        this.lettersIcon = new LettersIcon(context);
        this.tabScroller = new TabScroller(context);
        // Each adapter subclass reports this class's simple name as its host name.
        this.adapters[ActionType.CANDY2D.ordinal()] = new GridPage(context, controller, this.pager, this.tabScroller.row) {
            @Override
            public final String getHostName() {
                return ActionTypes.class.getSimpleName();
            }
        };
        this.adapters[ActionType.EMOJI.ordinal()] = new EmojiPage(context, controller, this.pager, this.tabScroller.row) {
            @Override
            public final String getHostName() {
                return ActionTypes.class.getSimpleName();
            }
        };
        this.adapters[ActionType.GIF.ordinal()] = new GifPagerAdapter(context, controller, this.pager, this.tabScroller.row) {
            @Override
            public final String getHostName() {
                return ActionTypes.class.getSimpleName();
            }
        };
        this.adapters[ActionType.STICKERS.ordinal()] = new ImojiPage(context, controller, this.pager, this.tabScroller.row) {
            @Override
            public final String getHostName() {
                return ActionTypes.class.getSimpleName();
            }
        };
        this.adapters[ActionType.HIGHLIGHTS.ordinal()] = new HighlightsPage(context, controller, this.pager, this.tabScroller.row) {
            @Override
            public final String getHostName() {
                return ActionTypes.class.getSimpleName();
            }
        };
        this.pager.setAdapter(this.adapterFor(this.currentType));
        this.bottomBar.setWeightSum(1f);
        this.bottomBar.setOrientation(HORIZONTAL);
        // Added before the bottom bar so the pager sits above it in the vertical layout.
        this.addView(this.pager);
        this.addView(this.bottomBar);
        this.bottomBar.addView(this.lettersIcon);
        this.pager.setOnPageChangeListener(this.tabScroller.row);
        this.bottomBar.addView(this.tabScroller);
        parent.addView(this);
    }

    public final ActionType getCurrentType() {
        return this.currentType;
    }

    /**
     * Shows the letters icon only when the adapter has items, then lets the adapter fill the tab
     * row in the width left over. Example: screen 1080 and row size 120 give 960 with the icon,
     * 1080 without. The bottom bar hides when neither icon nor tabs remain, and the pager's height
     * is recomputed to match.
     */
    private void refreshBar() {
        this.lettersIcon.setVisibility(this.currentAdapter().hasItems() ? VISIBLE : GONE);
        this.lettersIcon.invalidate();

        // LettersIcon.isShown reads its own visibility, so this sees the setVisibility call just
        // above.
        int rowWidth = DeviceUtils.getScreenWidth(getContext()) - (this.lettersIcon.isShown() ? FLVars.getRowSize() : 0);
        this.currentAdapter().populateLayout(this.tabScroller.row, rowWidth);
        this.bottomBar.setVisibility(this.lettersIcon.isShown() || this.tabScroller.row.getChildCount() > 0 ? VISIBLE : GONE);

        int contentHeight = FLVars.getContentSize(getContext(), controller.isPortrait());
        // Example: content 800 and bar 100 give a 700 pager; with the bar gone the pager takes all
        // 800.
        this.pager.setLayoutParams(new LinearLayout.LayoutParams(-1, contentHeight - (this.bottomBar.getVisibility() == VISIBLE ? FLVars.getEmojibarSize() : 0)));
    }

    private PageAdapter adapterFor(ActionType type) {
        return this.adapters[type.ordinal()];
    }

    private PageAdapter currentAdapter() {
        // Reads the pager, not currentType, so it returns whatever adapter was last installed.
        return (PageAdapter) this.pager.getAdapter();
    }

    /**
     * The order matters: refreshBar and the index math both need the new adapter already in the
     * pager. For swipeable adapters, subtracting mapIndex(0) turns the tab index back into a page
     * position; if mapIndex(0) returns 2 and the current index is 5, page 3 is selected.
     */
    public final void setType(ActionType type) {
        PageAdapter adapter = this.adapterFor(type);
        this.currentType = type;
        this.pager.setAdapter(adapter);
        this.refreshBar();

        int currentIndex = 0;
        if (adapter.isSwipeable()) {
            currentIndex = adapter.getCurrentIndex() - adapter.mapIndex(0);
        }

        this.pager.onIndexSelected(currentIndex);
    }

    /**
     * Goes to the adapter for the given type whether or not it is the one on screen.
     */
    public final void dispatchQuery(ActionType type, String query, JSONObject json) {
        this.adapterFor(type).setQuery(query, json);
    }

    /**
     * Items are always stored, but the bar is rebuilt and the page reselected only when that
     * type's adapter is the one shown.
     */
    public final void setItems(ActionType type, String ...items) {
        this.adapterFor(type).setItems(items);
        PageAdapter currentAdapter = this.currentAdapter();
        if (currentAdapter.isType(type)) {
            this.refreshBar();

            int currentIndex = 0;
            if (currentAdapter.isSwipeable()) {
                currentIndex = currentAdapter.getCurrentIndex() - currentAdapter.mapIndex(0);
            }

            this.pager.onIndexSelected(currentIndex);
        }

    }

    /**
     * Stores data on the type's adapter without refreshing the bar.
     */
    public final void setData(ActionType type, Object ...data) {
        this.adapterFor(type).setData(data);
    }

    /**
     * Both steps are guarded, so repeated calls only relayout when the content height changes and
     * only park the panel once. Parking translates it down by its own height, reports a detached
     * focus to the adapter, and logs a close event for every type except EMOJI.
     */
    public final void layoutBar() {
        int contentHeight = FLVars.getContentSize(getContext(), controller.isPortrait());

        if (getHeight() != contentHeight) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, contentHeight);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.extensionBar);
            this.setLayoutParams(layoutParams);
            this.pager.setLayoutParams(new LinearLayout.LayoutParams(-1, contentHeight - (this.bottomBar.getVisibility() == VISIBLE ? FLVars.getEmojibarSize() : 0)));
            this.bottomBar.setLayoutParams(new LinearLayout.LayoutParams(-1, FLVars.getEmojibarSize()));
            this.lettersIcon.setLayoutParams(new LinearLayout.LayoutParams(FLVars.getRowSize(), -1));
            // Zero width with the full weight sum lets the tab scroller take all width left after
            // the icon's fixed row size.
            this.tabScroller.setLayoutParams(new LinearLayout.LayoutParams(0, -1, this.bottomBar.getWeightSum()));
        }

        if (getTranslationY() != contentHeight) {
            setTranslationY(contentHeight);
            this.currentAdapter().onFocusDetached(false);

            if (this.currentType != ActionType.EMOJI) {
                EventTracker.getInstance(this.getContext()).closeRichContentView(ActionTypes.class.getSimpleName());
            }
        }

    }

    public final boolean isActionVisible(final ActionType type) {
        return this.isShown() && this.currentAdapter().isType(type);
    }

    /**
     * The animator is returned unstarted; the caller runs it. It moves from the current
     * translation to 0 when showing or to hiddenY when hiding, reporting onFocusChanged at the
     * start and onFocusDetached at the end.
     */
    public final ValueAnimator animateBar(final boolean show, float hiddenY) {
        ValueAnimator valueAnimator = ValueAnimator
            .ofFloat(new float[] {this.getTranslationY(), show ? 0f: (float) hiddenY});
        valueAnimator
            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animator) {
                    setTranslationY(((Float) animator.getAnimatedValue()).floatValue());
                }
            });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            public final void onAnimationStart(Animator animator) {
                currentAdapter().onFocusChanged(show);
            }

            public final void onAnimationEnd(Animator animator) {
                currentAdapter().onFocusDetached(show);
                if (!show && currentType != ActionType.EMOJI) {
                    EventTracker.getInstance(getContext()).closeRichContentView(ActionTypes.class.getSimpleName());
                }
            }

            public final void onAnimationRepeat(Animator animator) {
            }

            public final void onAnimationCancel(Animator animator) {
            }
        });
        return valueAnimator;
    }

    /**
     * Dips the panel down by the candybar size and back to where it started; it is returned
     * unstarted and carries no focus callbacks.
     */
    public final ValueAnimator createBounceAnimator() {
        float startTranslationY = getTranslationY();
        ValueAnimator valueAnimator = ValueAnimator
            .ofFloat(startTranslationY, startTranslationY + FLVars.getCandybarSize(false), startTranslationY);
        valueAnimator
            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator animator) {
                    setTranslationY(((Float) animator.getAnimatedValue()).floatValue());
                }
            });
        return valueAnimator;
    }

    /**
     * Example: a value of 200 with factor 0.5 translates the panel by 100.
     */
    public final void setScaledOffset(float animatedBounceValue, float factor) {
        this.setTranslationY(factor * animatedBounceValue);
    }

    /**
     * Unlike View.isShown this ignores visibility: the panel counts as shown when fully raised or
     * when the adapter reports isScrollDown.
     */
    @Override
    public boolean isShown() {
        return this.getTranslationY() == 0f || this.currentAdapter().isScrollDown();
    }

    /**
     * While shown every touch is consumed so it does not fall through to views behind the panel.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return this.isShown() || super.onTouchEvent(event);
    }

    /**
     * Ordinals index the adapter array, so NUMBER_OF_ADAPTERS must stay last; a constant added
     * before it grows the array by one slot.
     */
    public static enum ActionType {
        EMOJI, GIF, STICKERS, CANDY2D, HIGHLIGHTS, ACTION, NUMBER_OF_ADAPTERS
    }

    private final class LettersIcon extends ImageView {
        private TextDrawable icon;
        private boolean pressed;
        private ThemeManager themeManager;
        private ActionTypes owner;

        public LettersIcon(Context context) {
            super(context);
            this.owner = ActionTypes.this;
            this.icon = new TextDrawable();
            this.pressed = false;

            this.themeManager = ThemeManager.getInstance(context);
            this.icon.setText(this.themeManager.getStringValue(R.string.icon_letters));
            this.icon.setTypeface(FontManager.getInstance(this.getContext()).getTypeface(FontManager.FontType.ICONS_KEYBOARD));
            this.setImageDrawable(this.icon);
            this.setScaleType(ScaleType.CENTER_INSIDE);
        }

        public final boolean isShown() {
            return getVisibility() == VISIBLE;
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // Colour and alpha are reapplied on every draw so the press state shows: 255 when
            // pressed, 127 otherwise.
            this.getDrawable().setColorFilter(this.themeManager.getColor(R.string.colors_letters), PorterDuff.Mode.SRC_ATOP);
            this.getDrawable().setAlpha((int) ((this.pressed ? 1f : 0.5f) * 255f));
            super.onDraw(canvas);
        }

        @Override
        protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Stroke width is reset whenever the view's size changes.
            this.icon.applyStrokeWidth((float) FLVars.getMaxFontSize());
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.pressed = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    this.pressed = false;
                    invalidate();
                    this.owner.currentAdapter().onDismiss();
                    break;
                // Cancel clears the press without dismissing; only a real release calls onDismiss.
                // Returning true for every event keeps the gesture here so the release arrives.
                case MotionEvent.ACTION_CANCEL:
                    this.pressed = false;
                    invalidate();
                default:
                    break;
            }

            return true;
        }
    }
}
