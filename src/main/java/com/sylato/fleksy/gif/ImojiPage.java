package com.sylato.fleksy.gif;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.ShareManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.utils.BaseApi;
import com.sylato.fleksy.ui.utils.StickerAPI;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.MediaContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Sticker page: the categories tab lists the sticker categories, a query or a tapped category
 * fills the grid with stickers from StickerAPI, and a tapped sticker is shared.
 */
public abstract class ImojiPage extends PageAdapter implements BaseApi.ResultCallback {
    private final ArrayList<ArrayList<StickerAPI.StickerResult>> pages = new ArrayList<>();
    private final StickerAPI stickerApi;
    private final DrawableRequestBuilder<BaseApi.ApiResult> imageLoader;

    public ImojiPage(Context context, KeyboardController controller, SearchListener searchListener, IndexListener indexListener, int... tabs) {
        super(ActionTypes.ActionType.STICKERS, context, controller, searchListener, indexListener, tabs.length > 0 ? tabs : new int[]{R.string.icon_imoji_categories});
        stickerApi = new StickerAPI(context);
        imageLoader = Glide.with(context).from(BaseApi.ApiResult.class).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.SOURCE);
    }

    /**
     * Builds the grid cells: the sticker tile and, for a category, its caption below it.
     */
    final class ItemAdapter extends ArrayAdapter<StickerAPI.StickerResult> {

        ItemAdapter(Context context, Collection<StickerAPI.StickerResult> stickers) {
            super(context, 0);
            addAll(stickers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StickerAPI.StickerResult sticker = getItem(position);
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setTag(sticker);
            cell.setOnTouchListener(ImojiPage.this);
            StickerTileView tile = new StickerTileView(this, getContext());
            tile.setBackgroundColor(resources.getColor(R.color.ghost_btm_bg2));
            cell.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            if (sticker.isCategory()) {
                StickerCaptionView caption = new StickerCaptionView(this, getContext());
                caption.setGravity(Gravity.CENTER);
                caption.setText(sticker.name);
                caption.setTextColor(resources.getColor(R.string.colors_letters));
                cell.addView(caption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            imageLoader.load(sticker).into(new com.bumptech.glide.request.target.GlideDrawableImageViewTarget(tile));
            cell.setLayoutParams(new AbsListView.LayoutParams(DeviceUtils.getScreenWidth(getContext()) / getColumnCount(), parent.getHeight() / getHeaderCount()));
            return cell;
        }

        final ImojiPage getOuter() {
            return ImojiPage.this;
        }
    }

    @Override
    public final int getColumnCount() {
        return DeviceUtils.isLandscape() ? 6 : 4;
    }

    @Override
    protected int getHeaderCount() {
        return DeviceUtils.isLandscape() ? 1 : 2;
    }

    @Override
    protected final int getInitialIndex() {
        return 0;
    }

    @Override
    public final int getEmptyMessageId() {
        return R.string.noResults;
    }

    @Override
    protected Class getViewClass() {
        return GridView.class;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    private void clearPages() {
        pages.clear();
        notifyDataSetChanged();
    }

    private void loadCategories() {
        clearPages();
        setCurrentIndex(getInitialIndex());
        endSearch(false);
        stickerApi.loadCategories(new StickerAPI.StickerResult[0]);
    }

    private void search(String query) {
        clearPages();
        setCurrentIndex(-1);
        endSearch(false);
        notifyTextSelected(query);
        stickerApi.search(query);
    }

    @Override
    public final void onFocusDetached(boolean shown) {
        super.onFocusDetached(shown);
        if (shown) {
            if (pages.isEmpty() && !isSearching() && !isEnabled()) {
                setEnabled(true);
                stickerApi.addListener(this);
                loadCategories();
            }
        } else {
            setEnabled(false);
            stickerApi.removeListener(this);
            clearPages();
            notifyClosed();
        }
    }

    @Override
    public final void setQuery(String query, JSONObject extraData) {
        super.setQuery(query, extraData);
        setEnabled(true);
        stickerApi.addListener(this);
        search(query);
    }

    @Override
    public final void onResult(Object result) {
        if (result instanceof StickerAPI.SearchResult) {
            StickerAPI.SearchResult searchResult = (StickerAPI.SearchResult) result;
            // A search result counts only for the current query; the category list only while the
            // categories tab is selected.
            if (getSelectedId() != -1 || (searchResult.searchTerm != null && searchResult.searchTerm.equals(getQuery()))) {
                ArrayList<StickerAPI.StickerResult> stickers = new ArrayList<>();
                if (searchResult.results != null) {
                    Collections.addAll(stickers, searchResult.results);
                }
                if (searchResult.extras != null) {
                    stickers.addAll(Arrays.asList(searchResult.extras));
                }
                int perPage = getColumnCount() * getHeaderCount();
                pages.clear();
                for (int i = 0; i < stickers.size(); i += perPage) {
                    pages.add(new ArrayList<>(stickers.subList(i, Math.min(stickers.size(), i + perPage))));
                }
                notifyDataSetChanged();
                notifyClosed();
                notifyChildHidden();
            }
        }
    }

    @Override
    protected final boolean onTabTouched(TabItem tabItem, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            host.enableHaptics(true, true);
            loadCategories();
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getTag() instanceof StickerAPI.StickerResult && motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            StickerAPI.StickerResult sticker = (StickerAPI.StickerResult) view.getTag();
            if (sticker.isCategory()) {
                setCurrentIndex(-1);
                super.setQuery(sticker.name, null);
                stickerApi.searchInCategory(sticker.name, sticker.getSearch(), false);
            } else {
                MediaContent content = new MediaContent(MediaContent.ContentSource.FLEKSY, sticker.getURL(), sticker._id, getQuery());
                content.title = getHostName();
                settings.shareWithListener(content, new ShareManager.ShareListener() {
                    @Override
                    public String getPromoLink() {
                        return null;
                    }

                    @Override
                    public void onShareFailed() {
                        FleksyUtils.showToast(getHostContext().getString(R.string.gifShareFailedMsg), getHostContext());
                    }

                    @Override
                    public void onShareStart() {
                    }

                    @Override
                    public void onShareSuccess() {
                    }
                });
            }
        }
        return super.onTouch(view, motionEvent);
    }

    @Override
    protected final Object createPage(ViewGroup container, int position) {
        GridView grid = new GridView(getHostContext());
        grid.setNumColumns(getColumnCount());
        grid.setAdapter(new ItemAdapter(getHostContext(), pages.get(position)));
        container.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return grid;
    }

    @Override
    public final void onChildSelected(View view) {
    }

    @Override
    public final void onDismiss() {
        host.setCandyStates(false, ActionTypes.ActionType.STICKERS);
    }
}
