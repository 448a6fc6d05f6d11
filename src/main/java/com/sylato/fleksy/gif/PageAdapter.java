/*
 * Base ViewPager adapter for a keyboard panel: subclasses build each page in createPage, and this
 * class attaches itself as touch listener, draws a tab strip and reports page changes.
 * populateLayout fills a LinearLayout with TabViews, one per TabItem, and tab touches go back to
 * onTabTouched. In onTouch, a downward drag starting at the top of a page moves the host content,
 * and the next non-move event either animates it back or dismisses it. Page selection and scroll
 * settling schedule a search that reaches the SearchListener after a one-second delay; any newer
 * request replaces the pending one. setCurrentIndex keeps currentIndex and selectedItem in step.
 */
package com.sylato.fleksy.gif;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ShareManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.colors.StateLayout;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.search.ChildSearcher;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class PageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, View.OnTouchListener, ChildSearcher.Labeled {
    private static int lastPage = -1;
    /**
     * Static, so every adapter instance shares one drag start point; non-move events reset it, and
     * so do moves that are not at the top.
     */
    private static float touchStartX;
    private static float touchStartY;
    protected int currentIndex;
    protected TabItem selectedItem;
    private boolean enabled;
    private String query;
    /**
     * Set during a move at the top when the pull is downward, and cleared on the next matching
     * non-move event, which also animates the content.
     */
    private boolean scrollDown;

    /**
     * A single tab. Its tag holds the TabItem and its id is the tab id that onDraw compares with
     * getSelectedId.
     */
    private final class TabView extends ImageView {
        private PageAdapter owner;
        private boolean pressed = false;

        public TabView(Context context, TabItem tabItem, int width) {
            super(context);
            this.owner = PageAdapter.this;
            setTag(tabItem);
            setId(tabItem.tabId);
            setImageDrawable(tabItem.icon);
            setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Width is the computed tab width; the height fills the parent.
            setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public final boolean onTouchEvent(MotionEvent motionEvent) {
            TabItem tabItem = (TabItem) getTag();
            int actionMasked = motionEvent.getActionMasked();
            // Pressed only during down and move; up or cancel clears it.
            this.pressed = actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_MOVE;
            // Tabs with a TabItem tag send the touch to the owner's onTabTouched; others fall back
            // to ImageView handling.
            boolean onTabTouched = tabItem != null ? this.owner.onTabTouched(tabItem, motionEvent) : super.onTouchEvent(motionEvent);
            // Redraws so the alpha reflects the new pressed state.
            invalidate();
            return onTabTouched;
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // The icon is tinted in the letter color before the alpha is chosen.
            getDrawable().setColorFilter(this.owner.resources.getColor(R.string.colors_letters), PorterDuff.Mode.SRC_ATOP);
            // Tabs other than the selected or pressed one are drawn half transparent
            float f = (this.owner.getSelectedId() == getId() || this.pressed) ? 1.0f : 0.5f;
            getDrawable().setAlpha((int) (255.0f * f));
            super.onDraw(canvas);
        }

        @Override
        protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Only TextDrawable icons have a stroke width to refresh on resize.
            if (getDrawable() instanceof TextDrawable) {
                ((TextDrawable) getDrawable()).applyStrokeWidth((float) FLVars.getMaxFontSize());
            }
        }
    }

    protected final class TabItem {
        private PageAdapter owner;
        public final Drawable icon;
        public final int tabId;

        /**
         * Icon tabs use the resource id as tab id and draw that resource's string in the keyboard
         * icon font.
         */
        public TabItem(int iconRes) {
            this.owner = PageAdapter.this;
            this.tabId = iconRes;
            this.icon = new TextDrawable(this.owner.resources.getStringValue(iconRes));
            ((TextDrawable) this.icon).setTypeface(this.owner.colorScheme.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
        }

        public TabItem(String label) {
            this.owner = PageAdapter.this;
            // Label tabs use the label's hash code as id, so equal labels get equal ids and
            // highlight together when one is selected.
            this.tabId = label.hashCode();
            this.icon = new TextDrawable(label);
            ((TextDrawable) this.icon).setTypeface(this.owner.colorScheme.getTypeface(FontManager.FontType.FLEKSY));
        }
    }

    /**
     * setCurrentIndex calls this only when the index actually changes.
     */
    public interface IndexListener {
        void onIndexChanged(int oldIndex, int newIndex);
    }

    public interface SearchListener {
        void onIndexSelected(int index);

        void onSearchResult(PageAdapter pageAdapter, int i);

        void onTextSelected(String text);

        void onToggled(boolean z);

        boolean isActive();

        int getOffset();

        void onTextRemoved(String text);

        void onSearchEnded(boolean z);

        void onClosed();
    }

    /**
     * Returned by getVisibilityListener, null in this base class; notifyChildShown and
     * notifyChildHidden call it only while enabled.
     */
    protected interface VisibilityListener {
        void onChildShown(PageAdapter pageAdapter);

        void onChildHidden(PageAdapter pageAdapter1);
    }

    protected abstract void onChildSelected(View view);

    protected abstract Object createPage(ViewGroup viewGroup, int position);

    protected abstract int getInitialIndex();

    protected abstract boolean onTabTouched(TabItem tabItem, MotionEvent motionEvent);

    public abstract int getColumnCount();

    /**
     * Widest tab width found by setItems; populateLayout uses it to decide whether tabs share the
     * width evenly.
     */
    private float maxItemWidth = 0.0f;
    /**
     * Bound to the thread that creates the adapter; scheduled searches run there.
     */
    private final Handler handler = new Handler();
    /**
     * Set on each move at the top and read on release: true animates the content toward dismissal.
     */
    private boolean dismissOnRelease;
    private final Context context;
    protected KeyboardController host;
    protected ArrayList<TabItem> items = new ArrayList<>();
    private ActionTypes.ActionType type;
    protected ShareManager settings;
    protected SharedPreferences prefs;
    /**
     * lastSelectedPage, pendingPage and scrollState are reset to -1, -1 and 0 by endSearch and
     * notifyDataSetChanged.
     */
    private int lastSelectedPage = -1;
    protected FontManager colorScheme;
    protected ThemeManager resources;
    private IndexListener indexListener;
    private int pendingPage = -1;
    private int scrollState = 0;
    private SearchListener listener;

    /**
     * Each value in iArr becomes an icon tab. The initial index is then applied. Because
     * currentIndex starts at 0, a mapped initial index of 0 does not notify indexListener but
     * still selects the first tab.
     */
    public PageAdapter(ActionTypes.ActionType type, Context context, KeyboardController keyboardController, SearchListener searchListener, IndexListener indexListener, int... iArr) {
        this.type = type;
        this.context = context;
        this.host = keyboardController;
        this.settings = new ShareManager(keyboardController.getFleksy());
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.colorScheme = FontManager.getInstance(context);
        this.resources = ThemeManager.getInstance(context);
        this.listener = searchListener;
        this.indexListener = indexListener;
        for (int tabItem : iArr) {
            this.items.add(new TabItem(tabItem));
        }
        setCurrentIndex(mapIndex(getInitialIndex()));
    }

    public int getDefaultIndex() {
        return -1;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setSearchListener(SearchListener searchListener) {
        this.listener = searchListener;
    }

    /**
     * Removes every pending callback on the handler first, so within one second only the last
     * request reaches onSearchResult, with its first argument.
     */
    protected final void scheduleSearch(final int i, final int i2, int i3) {
        cancelPendingSearch(i == 2);
        this.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                getClass();
                new StringBuilder("findVisibleChildren ").append(PageAdapter.this.listener);
                if (PageAdapter.this.listener != null) {
                    PageAdapter.this.listener.onSearchResult(PageAdapter.this, i);
                }
            }
        }, 1000);
    }

    /**
     * The offset comes from the listener's getOffset, or 0 without a listener.
     */
    private void startSearch() {
        scheduleSearch(getSearchOffset(0, 0), 0, 0);
    }

    public void cancelPendingSearch(boolean z) {
        getClass();
        new StringBuilder("preChildrenSearch ").append(z);
        // Passing null clears all runnables and messages on this handler, not only searches.
        this.handler.removeCallbacksAndMessages(null);
    }

    public void onHostVisible() {
        getClass();
    }

    /**
     * Returns true only for a StateLayout whose updateState reports true and whose last state is
     * then 2; that view is also passed to onChildSelected.
     */
    public final boolean onChildFound(View view, int state) {
        view.getClass();
        new StringBuilder().append(state).append(" onChildFound ").append(view);
        if (view instanceof StateLayout) {
            StateLayout stateLayout = (StateLayout) view;
            if (stateLayout.updateState(state) && stateLayout.getLastState() == 2) {
                view.getClass();
                new StringBuilder("onChildVisible ").append(stateLayout.getLastState());
                onChildSelected(view);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The arguments do not affect the result.
     */
    public final int getSearchOffset(int i, int i2) {
        return this.listener != null ? this.listener.getOffset() : 0;
    }

    public final void notifyIndexChanged(int index) {
        if (this.listener != null) {
            this.listener.onIndexSelected(index);
        }
    }

    /**
     * The page trackers are reset only when a listener exists.
     */
    public final void endSearch(boolean z) {
        if (this.listener != null) {
            this.listener.onSearchEnded(z);
            this.lastSelectedPage = -1;
            this.pendingPage = -1;
            this.scrollState = 0;
        }
    }

    public final void notifyClosed() {
        if (this.listener != null) {
            this.listener.onClosed();
        }
    }

    public final void notifyTextSelected(String text) {
        if (this.listener != null) {
            this.listener.onTextSelected(text);
        }
    }

    /**
     * Forwards to onTextRemoved.
     */
    public final void notifyTextChanged(String text) {
        if (this.listener != null) {
            this.listener.onTextRemoved(text);
        }
    }

    private void notifyToggled(boolean z) {
        if (this.listener != null) {
            this.listener.onToggled(z);
        }
    }

    public final boolean isSearching() {
        return this.listener != null && this.listener.isActive();
    }

    protected VisibilityListener getVisibilityListener() {
        return null;
    }

    /**
     * Both notifications need a visibility listener and the enabled flag.
     */
    protected final void notifyChildHidden() {
        VisibilityListener visibilityListener = getVisibilityListener();
        if (visibilityListener != null && this.enabled) {
            visibilityListener.onChildHidden(this);
        }
    }

    protected final void notifyChildShown() {
        VisibilityListener visibilityListener = getVisibilityListener();
        if (visibilityListener != null && this.enabled) {
            visibilityListener.onChildShown(this);
        }
    }

    public int getEmptyMessageId() {
        return R.string.nothing;
    }

    public final ActionTypes.ActionType getType() {
        return this.type;
    }

    public final boolean isType(ActionTypes.ActionType actionType) {
        return this.type.equals(actionType);
    }

    protected int getExtraPadding() {
        return 0;
    }

    protected int getHeaderCount() {
        return 0;
    }

    protected final Context getHostContext() {
        return this.context;
    }

    /**
     * -1 when no tab is selected, so no TabView whose id differs from -1 draws at full alpha
     * unless pressed.
     */
    protected final int getSelectedId() {
        return this.selectedItem != null ? this.selectedItem.tabId : -1;
    }

    /**
     * onFocusChanged runs before onFocusDetached.
     */
    public final void updateFocus(boolean hasFocus) {
        onFocusChanged(hasFocus);
        onFocusDetached(hasFocus);
    }

    public void onFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            setSelectedItem(this.selectedItem);
        }
    }

    public void onFocusDetached(boolean hasFocus) {
    }

    protected final String getQuery() {
        return this.query;
    }

    public void setQuery(String query, JSONObject jSONObject) {
        this.query = query;
    }

    public void setData(Object... objArr) {
    }

    /**
     * The tab width is the measured text width scaled by 0.75 plus 0.25 per character: a
     * 4-character label measuring 20 gives 20 times 1.75, which is 35.
     */
    public void setItems(String... labels) {
        this.items.clear();
        this.maxItemWidth = 0.0f;
        for (String label : labels) {
            this.maxItemWidth = Math.max(TextDrawable.measureText(label, FLVars.getMaxFontSize()).width() * (0.75f + 0.25f * label.length()), this.maxItemWidth);
            this.items.add(new TabItem(label));
        }
    }

    public final void populateLayout(LinearLayout linearLayout, int width) {
        linearLayout.removeAllViews();
        if (!this.items.isEmpty()) {
            // Tabs first share the width evenly: 1000 pixels over 4 tabs is 250 each. With a
            // maxItemWidth of 300, 4 times 300 exceeds 1000, so each tab takes 300 and the strip
            // overflows.
            int size = width / this.items.size();
            // Tabs keep their measured width when they do not all fit
            if (this.maxItemWidth * this.items.size() > width) {
                size = (int) this.maxItemWidth;
            }
            Iterator<TabItem> it = this.items.iterator();
            while (it.hasNext()) {
                linearLayout.addView(new TabView(linearLayout.getContext(), it.next(), size));
            }
        }
    }

    public void onRecycle() {
    }

    public void onDismiss() {
    }

    protected Class getViewClass() {
        return null;
    }

    /**
     * The adapter listens to touches only when a subclass names a page view class.
     */
    private View.OnTouchListener getTouchListener() {
        return getViewClass() == null ? null : this;
    }

    public boolean hasItems() {
        return false;
    }

    public boolean isSwipeable() {
        return false;
    }

    public boolean isDismissible() {
        return true;
    }

    /**
     * Identity in this base class; subclasses can shift indices, and GridPage reports tab taps
     * relative to mapIndex(0).
     */
    public int mapIndex(int index) {
        return index;
    }

    public final int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * selectedItem is recomputed on every call, even when the index is unchanged. Out-of-range
     * values or -1 select nothing: with 3 tabs, index 3 gives null.
     */
    public final void setCurrentIndex(int index) {
        if (index != this.currentIndex) {
            if (this.indexListener != null) {
                this.indexListener.onIndexChanged(this.currentIndex, index);
            }
            this.currentIndex = index;
        }
        this.selectedItem = index != -1 && index < this.items.size() ? this.items.get(index) : null;
    }

    private void setSelectedItem(TabItem tabItem) {
        this.selectedItem = tabItem;
    }

    public void onItemRangeChanged(int positionStart, int itemCount) {
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup viewGroup, int position, Object obj) {
        viewGroup.removeView((View) obj);
    }

    // Pages are recreated on every data change
    @Override
    public final int getItemPosition(Object obj) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        // Pages get this adapter as touch listener only when getViewClass is non-null.
        View view = (View) createPage(viewGroup, position);
        View.OnTouchListener touchListener = getTouchListener();
        if (touchListener != null) {
            view.setOnTouchListener(touchListener);
        }
        return view;
    }

    public final boolean isScrollDown() {
        return this.scrollDown;
    }

    /**
     * At the top when the view cannot scroll further up.
     */
    protected boolean isAtTop(View view) {
        return !view.canScrollVertically(-1);
    }

    protected boolean canTriggerAction() {
        return false;
    }

    protected boolean shouldHandleTouch() {
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Stays true when touch handling is off or the view class does not match, so those events
        // count as consumed.
        boolean z = true;
        if (shouldHandleTouch()) {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Move only counts for views whose class equals getViewClass exactly, not
                    // subclasses.
                    if (getTouchListener() != null && view.getClass().equals(getViewClass())) {
                        // Pulling down from the top of the page drags the content
                        if (isAtTop(view) && !this.host.isAnimating()) {
                            // The drag is measured from the last recorded start point: horizontal
                            // drift as an absolute value, vertical pull as a signed value.
                            float abs = Math.abs(motionEvent.getRawX() - touchStartX);
                            float rawY = motionEvent.getRawY() - touchStartY;
                            this.scrollDown = rawY > 0.0f;
                            // Release dismisses only when the pull exceeds the candybar size and
                            // the drift stays under one row size.
                            if (!(rawY > FLVars.getCandybarSize(false)) || !(abs < FLVars.getRowSize())) {
                                z = false;
                            }
                            this.dismissOnRelease = z;
                            // The content offset is the pull as a fraction of keyboard size,
                            // clamped to 0..1: a 150-pixel pull on a 600-pixel keyboard gives
                            // 0.25.
                            this.host.setContentOffset(Math.max(Math.min(rawY / FLVars.getKeyboardSize(), 1.0f), 0.0f));
                        } else {
                            // While the page is not at the top, the start point keeps moving, so
                            // the pull counts only from where the top was reached.
                            touchStartX = motionEvent.getRawX();
                            touchStartY = motionEvent.getRawY();
                        }
                        // Moves are consumed only while dragging down, which leaves ordinary
                        // scrolling to the page.
                        z = this.scrollDown;
                    }
                    break;
                default:
                    // Every non-move event, down included, records a new start point.
                    touchStartX = motionEvent.getRawX();
                    touchStartY = motionEvent.getRawY();
                    if (getTouchListener() != null && view.getClass().equals(getViewClass()) && !this.host.isAnimating()) {
                        // The first matching non-move event after a drag releases it, animating
                        // with the dismiss decision from the last move.
                        if (this.scrollDown) {
                            this.scrollDown = false;
                            this.host.animateContent(this.dismissOnRelease);
                        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP && !view.canScrollVertically(-1) && canTriggerAction()) {
                            this.host.startShowAnimation();
                        }
                        z = this.scrollDown;
                    }
                    break;
            }
        }
        return z;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Resetting the trackers makes the next page selection start a search even for the same
        // page.
        this.lastSelectedPage = -1;
        this.pendingPage = -1;
        this.scrollState = 0;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A search starts only when the selected page differs from the last one searched.
        this.pendingPage = position;
        if (this.lastSelectedPage != this.pendingPage) {
            startSearch();
            this.lastSelectedPage = this.pendingPage;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Each settle reschedules the search, which cancels any earlier one, so a selection and
        // idle produce one search.
        this.scrollState = state;
        if (this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
            startSearch();
            this.lastSelectedPage = this.pendingPage;
        }
    }
}
