/*
 * Shows GIF search results and tab categories as swipeable pages of grid tiles inside the
 * keyboard, and shares a tapped GIF. A tab touch, a category tile or setQuery goes through
 * loadCategory, which clears the pages and asks GifAPI for tags, trending items or a search.
 * GifAPI answers through onResult, which cuts the results into page lists in the rows field.
 * createPage then builds one GridView per list through GifGridAdapter. Each GifItemView tile shows
 * a spinning icon while Glide loads its image or while a share runs. The listener is registered in
 * setQuery and onFocusDetached and removed when the host is hidden.
 */
package com.sylato.fleksy.gif;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ShareManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.utils.BaseApi;
import com.sylato.fleksy.ui.utils.GifAPI;
import com.sylato.fleksy.ui.views.colors.StateLayout;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.MediaContent;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GifPagerAdapter extends PageAdapter implements BaseApi.ResultCallback {

    /**
     * One inner list per pager page, each holding at most getHeaderCount() * getExtraPadding()
     * results; getCount returns its size.
     */
    private ArrayList<ArrayList<GifAPI.GifResult>> rows = new ArrayList<>();
    private GifAPI gifApi;
    private DrawableRequestBuilder<BaseApi.ApiResult> imageLoader;
    /**
     * Counts selected tiles that carry a GIF; onHostVisible reports it to analytics and
     * cancelPendingSearch sets it back to zero.
     */
    private int visibleCount = 0;

    public GifPagerAdapter(Context context, KeyboardController controller, SearchListener searchListener, IndexListener indexListener, int... tabs) {
        this(ActionTypes.ActionType.GIF, context, controller, searchListener, indexListener, tabs);
    }

    protected GifPagerAdapter(ActionTypes.ActionType type, Context context, KeyboardController controller, SearchListener searchListener, IndexListener indexListener, int... tabs) {
        // With no tab ids passed, the three GIF tabs are used, and loadCategory matches these ids
        // to pick what to load.
        super(type, context, controller, searchListener, indexListener, tabs.length > 0 ? tabs : new int[]{R.string.icon_gif_reactions, R.string.icon_gif_explore, R.string.icon_gif_trending});

        gifApi = new GifAPI(context);
        // Shared Glide builder that every tile's request starts from; SOURCE caches the downloaded
        // original data on disk.
        imageLoader = Glide.with(context).from(BaseApi.ApiResult.class).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);
    }

    private int startSearch() {
        // Screen width divided by the column count, i.e. the base column width: a 1080 px wide
        // screen in portrait gives 540.
        return DeviceUtils.getScreenWidth(getHostContext()) / getExtraPadding();
    }

    private void shareGif(final GifItemView item) {

        GifAPI.GifResult gif = item.getGif();
        MediaContent content = new MediaContent(
                MediaContent.ContentSource.GIF,
                gif.getLoadUrl(),
                getQuery(),
                gif.id);

        content.title = getHostName();

        settings.shareWithListener(content, new ShareManager.ShareListener() {
            @Override
            public void onShareStart() {
                item.setLoading(true);
            }

            @Override
            public void onShareSuccess() {
                item.setLoading(false);
            }

            @Override
            public void onShareFailed() {
                item.setLoading(false);
                FleksyUtils.showToast(getHostContext().getString(R.string.gifShareFailedMsg), getHostContext());
            }

            @Override
            public String getPromoLink() {
                return item.getLoopedMp4Url() == null ? item.getMp4Url() : item.getLoopedMp4Url();
            }

        });

    }

    @Override
    protected final int getExtraPadding() {
        // Grid column count: 4 in landscape, 2 in portrait.
        return DeviceUtils.isLandscape() ? 4 : 2;
    }

    @Override
    protected int getHeaderCount() {
        // Grid row count per page: 1 in landscape or 2 in portrait, plus one more when the
        // onboarding preference is set, so portrait can give 3.
        return (DeviceUtils.isLandscape() ? 1 : 2) + (prefs.getBoolean(getHostContext().getString(R.string.onboarding_ab_increase_rcv_height), false) ? 1 : 0);
    }

    @Override
    public final int getColumnCount() {
        return FLVars.getRowSize() * 2;
    }

    @Override
    public final int getEmptyMessageId() {
        return R.string.content_gif;
    }

    @Override
    protected final int getInitialIndex() {
        // Starts on the second tab, or on the first when there is only one; with the three default
        // tabs this is index 1.
        return Math.min(items.size() - 1, 1);
    }

    @Override
    public final void onFocusChanged(boolean visible) {
        super.onFocusChanged(visible);
    }

    @Override
    public final void onFocusDetached(boolean shown) {
        // When shown, loading happens only if nothing is on screen, no search is running and the
        // adapter is still disabled, so reopening does not refetch. When hidden, the listener is
        // removed and the pages are dropped.
        super.onFocusDetached(shown);
        if (shown) {
            if (rows.isEmpty() && !isSearching() && !isEnabled()) {
                setEnabled(true);
                gifApi.addListener(this);
                loadCategory(null, items.get(getInitialIndex()));
            }
        } else {
            setEnabled(false);
            gifApi.removeListener(this);
            getTouchListener();
            notifyClosed();
        }
    }

    @Override
    public final void setQuery(String query, JSONObject extraData) {
        super.setQuery(query, extraData);
        setEnabled(true);
        gifApi.addListener(this);
        // A passed query always wins over any tab in loadCategory, so this always runs a search.
        loadCategory(query, null);
    }

    @Override
    public final void onResult(final Object result) {
        if (result != null && result instanceof GifAPI.SearchResult) {
            GifAPI.SearchResult searchResult = (GifAPI.SearchResult) result;
            // A result is used while a tab is selected, or when its search term equals the current
            // query. Other results are dropped as stale, and the shown pages stay.
            if (getSelectedId() != -1 || (searchResult.searchTerm != null && searchResult.searchTerm.equals(getQuery()))) {
                getTouchListener();
                // Search responses carry results, tag responses carry tags, and results are used
                // when both are set.
                GifAPI.GifResult[] results = null;
                if (searchResult.results != null) {
                    results = searchResult.results;
                } else if (searchResult.tags != null) {
                    results = searchResult.tags;
                }

                if (results != null) {

                    // At most 48 items are paged; with 4 per page that makes up to 12 pages.
                    if (results.length > 48) {
                        results = Arrays.copyOfRange(results, 0, 48);
                    }

                    // Split the results into pages of rows * columns items
                    int rows = getHeaderCount() * getExtraPadding();
                    int total = 0;
                    while (total < results.length) {
                        ArrayList<GifAPI.GifResult> r = new ArrayList<>();
                        for (int i = 0; i < rows && total < results.length; i++, total++) {
                            r.add(results[total]);
                        }
                        // Pages are appended, but the getTouchListener call above has already
                        // emptied the list, so each accepted result replaces what was shown.
                        this.rows.add(r);
                    }
                    notifyDataSetChanged();
                }
                // Runs even when the response had neither results nor tags.
                notifyClosed();
                notifyChildHidden();
            }
        }
    }

    @Override
    protected final boolean onTabTouched(final TabItem item, MotionEvent event) {
        // Only ACTION_DOWN switches tabs; returning true consumes every event so the rest of the
        // gesture stays with the tab.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                host.enableHaptics(true, true);
                setCurrentIndex(items.indexOf(item));
                loadCategory(null, item);
                break;
        }
        return true;
    }

    private void addResults(GifAPI.GifResult[] gifs) {

        if (gifs != null) {

            // Same capping and paging as in onResult, but without clearing the current pages
            // first.
            GifAPI.GifResult[] results = gifs.length > 48 ? Arrays.copyOfRange(gifs, 0, 48) : gifs;

            int rows = getHeaderCount() * getExtraPadding();
            int total = 0;
            while (total < results.length) {
                ArrayList<GifAPI.GifResult> r = new ArrayList<>();
                for (int i = 0; i < rows && total < results.length; i++, total++) {
                    r.add(results[total]);
                }
                this.rows.add(r);
            }
            notifyDataSetChanged();
        }
        // These notifications run even when gifs is null.
        notifyClosed();
        notifyChildHidden();
    }

    private void getTouchListener() {
        // Empties the pager, tells the pager its count changed, drops Glide's memory cache and
        // asks the runtime for a collection.
        rows.clear();
        notifyDataSetChanged();
        Glide.get(getHostContext()).clearMemory();
        System.gc();
    }

    private void loadCategory(String query, TabItem categoryItem) {

        // Old pages are gone before the request is sent, so nothing stale is shown while it runs.
        getTouchListener();

        int itemIndex = -1;
        if (categoryItem != null) {
            itemIndex = items.indexOf(categoryItem);
        }
        int categoryId = -1;
        if (categoryItem != null) {
            categoryId = categoryItem.tabId;
        }
        // A search without a tab passes -1, so no tab is marked as current.
        setCurrentIndex(itemIndex);
        endSearch(false);
        // The query is checked first, so a non-null query always searches even when a tab is
        // passed too. A tab id outside the three GIF tabs with no query starts no request.
        if (query == null && categoryId == R.string.icon_gif_reactions) {
            gifApi.loadTags(getHostContext().getString(R.string.gif_featured));
        } else if (query == null && categoryId == R.string.icon_gif_explore) {
            gifApi.loadTags(getHostContext().getString(R.string.gif_explore));
        } else if (query == null && categoryId == R.string.icon_gif_trending) {
            gifApi.loadTrending();
        } else if (query != null) {
            notifyTextSelected(query);
            gifApi.search(query);
        }
    }

    @Override
    protected Class getViewClass() {
        return GridView.class;
    }

    @Override
    public boolean onTouch(final View v, MotionEvent event) {

        if (v instanceof GifItemView) {
            final GifItemView item = (GifItemView) v;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    item.highlight();
                    break;
                case MotionEvent.ACTION_UP:
                    item.unhighlight();
                    // A category tile runs a search for its label and keeps the selected tab; a
                    // GIF tile shares only while its spinner is stopped, so taps during a load or
                    // a share are ignored.
                    if (item.hasCategory()) {
                        loadCategory(item.getCategory(), selectedItem);
                    } else if (!item.isAnimating()) {

                        GifAPI.GifResult gif = item.getGif();
                        MediaContent content = new MediaContent(
                                MediaContent.ContentSource.GIF,
                                gif.getLoadUrl(),
                                getQuery(),
                                gif.id);

                        content.title = getHostName();

                        settings.shareWithListener(content, new ShareManager.ShareListener() {
                            @Override
                            public void onShareStart() {
                                item.setLoading(true);
                            }

                            @Override
                            public void onShareSuccess() {
                                item.setLoading(false);
                            }

                            @Override
                            public void onShareFailed() {
                                item.setLoading(false);
                                FleksyUtils.showToast(getHostContext().getString(R.string.gifShareFailedMsg), getHostContext());
                            }

                            @Override
                            public String getPromoLink() {
                                return item.getLoopedMp4Url() == null ? item.getMp4Url() : item.getLoopedMp4Url();
                            }

                        });
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    item.resetHighlight();
                    break;
            }
        }
        // The event always reaches the base class, whatever this method did with it.
        return super.onTouch(v, event);
    }

    @Override
    public final void cancelPendingSearch(boolean clear) {
        super.cancelPendingSearch(clear);
        visibleCount = 0;
    }

    @Override
    public final void onChildSelected(View child) {
        if (child instanceof GifItemView) {
            GifItemView item = (GifItemView) child;
            if (item.getGif() != null) {
                // Category tiles also get setGif in getView, so they count too.
                visibleCount++;
            }
        }
    }

    @Override
    public final void onHostVisible() {
        // Nothing is reported while the adapter is disabled or the host is still animating.
        if (isEnabled() && !host.isAnimating()) {
            super.onHostVisible();
            try {
                // Both analytics counters take the same count; a JSONException from either call is
                // logged, not thrown.
                EventTracker.getInstance(getHostContext()).incrementRichContentViewSlots(getHostName(), visibleCount);
                EventTracker.getInstance(getHostContext()).incrementSuperPropertyCounter(R.string.analytics_super_prop_pcs_since_last_au, visibleCount);
            } catch (JSONException e) {
                EventTracker.getInstance(getHostContext()).logException(e);
            }
        }
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Every GIF tile on the removed page has its spinner stopped and its request handed to
        // Glide.clear, so a late load does not touch a page that is gone.
        super.destroyItem(container, position, object);
        if (object instanceof ViewGroup) {
            ViewGroup rcv = (ViewGroup) object;
            // Each GIF tile on the removed page gets the same handling.
            for (int i = 0; i < rcv.getChildCount(); i++) {

                View child = rcv.getChildAt(i);
                if (child instanceof GifItemView) {
                    final GifItemView gif = ((GifItemView) child);
                    gif.onLoadFinished();
                    Glide.clear(gif.getRequest());
                }
            }
        }
        // Cleared after every removed page, not just at the end.
        Glide.get(getHostContext()).clearMemory();
    }

    @Override
    protected final Object createPage(ViewGroup container, int position) {
        final GridView grid = new GridView(getHostContext());

        // Column count matches the per-page sizing in onResult, so every page fills rows of equal
        // length.
        grid.setNumColumns(getExtraPadding());
        // Column width is the base width scaled by getPageWidth(position): 540 * 1.0 = 540 on a
        // 1080 px portrait screen.
        grid.setColumnWidth((int) (startSearch() * getPageWidth(position)));

        grid.setAdapter(new GifGridAdapter(getHostContext(), rows.get(position)));

        container.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return grid;
    }

    /**
     * Turns one page's list into tiles; each tile loads its own image through imageLoader.
     */
    private final class GifGridAdapter extends ArrayAdapter<GifAPI.GifResult> {
        public GifGridAdapter(Context context, Collection<GifAPI.GifResult> results) {
            super(context, 0);
            addAll(results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Tiles get ids from 1 up, and getView looks for an existing tile with that id in the
            // grid instead of using convertView. So only a new tile gets a Glide request; a found
            // one keeps its own.
            int id = position + 1;
            View gifItem = parent.findViewById(id);
            if (gifItem == null) {
                gifItem = new GifItemView(getContext());
                gifItem.setId(id);
                gifItem.setOnTouchListener(GifPagerAdapter.this);
                GifAPI.GifResult gif = getItem(position);

                if (gif.isCategory()) {
                    // A label without a hash gets one in front, so "cats" becomes "#cats" and
                    // "#cats" stays as it is.
                    final String category = gif.name;
                    ((GifItemView) gifItem).setCategory(category.contains("#") ? category : "#" + category);
                }

                ((GifItemView) gifItem).setGif(gif);
                ((GifItemView) gifItem).setRequest(imageLoader.load(gif).fitCenter().into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(((GifItemView) gifItem).getImageView()) {

                    @Override
                    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        if (view != null) {
                            // The ImageView is the tile's child, so its parent is the GifItemView
                            // whose spinner these callbacks drive.
                            ViewParent p = ((ImageView) this.view).getParent();
                            if (p instanceof GifItemView) {
                                ((GifItemView) p).onLoadFinished();
                            }
                        }
                    }

                    @Override
                    public void onLoadStarted(android.graphics.drawable.Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (view != null) {
                            ViewParent p = ((ImageView) this.view).getParent();
                            if (p instanceof GifItemView) {
                                ((GifItemView) p).onLoadStarted();
                            }
                        }
                    }

                    @Override
                    public void onLoadFailed(Exception e, android.graphics.drawable.Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        if (view != null) {
                            ViewParent p = ((ImageView) this.view).getParent();
                            if (p instanceof GifItemView) {
                                ((GifItemView) p).onLoadFinished();
                            }
                        }
                    }
                }));
            }

            // Padding and size are set on every call, for new and found tiles alike.
            int margin = FLVars.getCrackSize() / 3;
            FleksyUtils.setPaddingDp(gifItem, margin, margin, margin, margin);
            gifItem.setLayoutParams(new AbsListView.LayoutParams(
                    (int) (startSearch() * getPageWidth(position)),
                    parent.getHeight() / getHeaderCount()));

            return gifItem;
        }
    }

    /**
     * One grid tile: an ImageView with the GIF, a background drawn inside the padding and a
     * TextDrawable over it that shows a category label or a spinner icon.
     */
    private final class GifItemView extends StateLayout implements BaseApi.ApiStateListener {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect bounds = new Rect();

        private ImageView imageView;
        private Target request;
        private TextDrawable drawable;
        private String category;
        private GifAPI.GifResult gif;
        private ValueAnimator spinner;
        /**
         * Rotation comes from the spinner animator; centerX and centerY are set in onSizeChanged
         * and are the pivot used in dispatchDraw.
         */
        private float centerX, centerY, rotation = 0;

        public GifItemView(Context context) {
            super(context);
            drawable = new TextDrawable();
            // Software rendering for this tile; the spinner icon is set before any category, so it
            // uses the icon font.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            applyCategoryStyle(getContext().getString(R.string.icon_spinner));

            // One full turn a second, linear and repeating until it is stopped.
            spinner = ValueAnimator.ofFloat(0, 360);
            spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Once the adapter is disabled, the next frame stops the spinner instead of
                    // drawing it.
                    if (GifPagerAdapter.this.isEnabled()) {
                        rotation = (float) animation.getAnimatedValue();
                        invalidate();
                    } else {
                        onLoadFinished();
                    }
                }
            });

            spinner.setInterpolator(null);
            spinner.setRepeatCount(ValueAnimator.INFINITE);
            spinner.setRepeatMode(ValueAnimator.RESTART);
            spinner.setDuration(1000);

            imageView = new ImageView(context);
            addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        public final ImageView getImageView() {
            return imageView;
        }

        public final void setCategory(String category) {
            this.category = category;
            applyCategoryStyle(this.category);
        }

        public final void setRequest(Target request) {
            this.request = request;
        }

        public final Target getRequest() {
            return request;
        }

        /**
         * Category labels use the title font at the middle size with a black shadow; other text,
         * such as the spinner icon, uses the icon font at the largest size.
         */
        private void applyCategoryStyle(String text) {
            drawable.setText(text);
            drawable.setColor(resources.getColor(R.color.flwhite_true));
            drawable.setTypeface(FontManager.getInstance(getContext()).getTypeface(hasCategory() ? FontManager.FontType.TITILLIUM : FontManager.FontType.ICONS_KEYBOARD));
            drawable.applyStrokeWidth(hasCategory() ? FLVars.getMidFontSize() : FLVars.getMaxFontSize());
            if (hasCategory())
                drawable.setShadowColor(resources.getColor(R.color.flblack_true));

        }

        private String getShareUrl() {
            return gif.getShareUrl();
        }

        public final String getMp4Url() {
            return gif.getMP4Url();
        }

        public final String getLoopedMp4Url() {
            return gif.getLoopedMP4Url();
        }

        public final GifAPI.GifResult getGif() {
            return gif;
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            paint.setColor(resources.getColor(R.color.ghost_btm_bg2));
            // Background fills only the rect inside the padding, set in onSizeChanged, so the
            // padding shows as gaps between tiles.
            canvas.drawRect(bounds, paint);
            super.onDraw(canvas);
        }


        @Override
        protected final void dispatchDraw(Canvas canvas) {
            // Children draw first, so the label or icon sits on top of the image.
            super.dispatchDraw(canvas);

            if (spinner.isRunning()) {
                canvas.save();
                // Save and restore keep the rotation from spreading to later draws.
                canvas.rotate(rotation, centerX, centerY);
                drawable.draw(canvas);
                canvas.restore();
            } else {
                drawable.draw(canvas);
            }
        }

        @Override
        protected final void onSizeChanged(int currentWidth, int currentHeight, int oldWidth, int oldHeight) {
            super.onSizeChanged(currentWidth, currentHeight, oldWidth, oldHeight);
            // Integer division: a 301 px wide tile gives centerX 150.
            centerX = currentWidth / 2;
            centerY = currentHeight / 2;

            drawable.setBounds(0, 0, currentWidth, currentHeight);
            bounds.set(getPaddingLeft(), getPaddingTop(), currentWidth - getPaddingRight(), currentHeight - getPaddingBottom());
        }

        public final void setLoading(boolean isLoading) {

            if (isLoading) {
                // Shows the spinner icon again and spins it for the length of a share.
                applyCategoryStyle(getContext().getString(R.string.icon_spinner));
                spinner.setRepeatCount(ValueAnimator.INFINITE);
                spinner.start();
            } else {
                drawable.setText("");
                // Repeat count goes to 0 before stopping, the same value onLoadFinished reads to
                // tell whether the spinner is still running.
                spinner.setRepeatCount(0);
                spinner.cancel();
                spinner.end();
            }

            invalidate();
        }

        public final boolean hasCategory() {
            return category != null;
        }

        public final String getCategory() {
            return category;
        }

        public final boolean isAnimating() {
            return spinner.isRunning();
        }

        public final void highlight() {
            if (hasCategory()) {
                drawable.setColor(resources.getColor(R.color.flblue));
                invalidate();
            }
        }

        public final void unhighlight() {
            if (hasCategory()) {
                drawable.setColor(resources.getColor(R.color.flwhite_true));
                invalidate();
            }
        }

        public final void resetHighlight() {
            if (hasCategory()) {
                drawable.setColor(resources.getColor(R.color.flwhite_true));
                invalidate();
            }
        }

        @Override
        public void onLoadStarted() {
            // Category tiles never spin, so their label stays still.
            if (!hasCategory()) {
                spinner.setRepeatCount(ValueAnimator.INFINITE);
                spinner.start();
            }
        }

        @Override
        public void onLoadFinished() {
            // A repeat count other than 0 means the spinner is still going; stopping sets it to 0,
            // so a second call does nothing.
            if (spinner.getRepeatCount() != 0) {
                spinner.setRepeatCount(0);
                spinner.cancel();
                spinner.end();
            }
            // Only a GIF tile loses its icon text; a category tile keeps its label.
            if (!hasCategory()) {
                drawable.setText("");
            }
        }

        public final void setGif(GifAPI.GifResult gif) {
            this.gif = gif;
        }
    }
}
