/*
 * Client for a sticker service whose base URL is either the staging or the production address,
 * chosen by a debug preference on every request. It searches by keyword, lists categories or loads
 * one category, and parses replies into SearchResult. mergeResults copies the search term and any
 * extra items from the request onto the reply. toStickerResults turns Imoji SDK items into
 * StickerResult objects so both sources share one shape.
 */
package com.sylato.fleksy.ui.utils;

import android.content.Context;

import com.imojiapp.imoji.sdk.Imoji;
import com.imojiapp.imoji.sdk.ImojiCategory;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.MediaContent.ContentSource;

import java.util.Arrays;

public final class StickerAPI extends BaseApi {

    public StickerAPI(Context context) {
        super(context);
    }

    @Override
    protected final String getBaseUrl() {
        StringBuilder instruction = new StringBuilder();
        // The preference is read on each call, so flipping it takes effect on the next request.
        if (preferences.getBoolean(context.getString(R.string.fleksy_fetch_staging_debug_key), false)) {
            instruction.append(context.getString(R.string.sticker_api_staging_url));
        } else {
            instruction.append(context.getString(R.string.sticker_api_url));
        }
        return instruction.toString();
    }

    private String searchUrl(String searchTerm) {
        // The limit here matches getPageSize.
        return getBaseUrl() + "search?keyword=" + searchTerm + "&limit=48";
    }

    private String categoriesUrl() {
        return getBaseUrl() + "categories";
    }

    private String categoryUrl(String name) {
        return getBaseUrl() + "category?name=" + toQueryString(name);
    }

    public final void search(String searchTerm) {
        execute(searchUrl(toQueryString(searchTerm)), new SearchResult(searchTerm));
    }

    public final void searchInCategory(String searchTerm, String searchKey, boolean animation) {
        // The query uses searchKey while the reply carries searchTerm, so listeners see the term
        // rather than the key.
        execute(searchUrl(toQueryString(searchKey)),new SearchResult(searchTerm));
    }

    public final void loadCategory(String name) {
        execute(categoryUrl(name), null);
    }

    public final void loadCategories(StickerResult[] extras) {
        // Extras travel on params and come back on the reply with no search term.
        execute(categoriesUrl(), new SearchResult(extras));
    }

    public final void searchWithExtras(String searchTerm, StickerResult[] extras, ResultCallback callback) {
        // Unlike search, this also hands the reply to callback after the listeners.
        executeWithCallback(searchUrl(toQueryString(searchTerm)), new SearchResult(searchTerm, extras), callback);
    }

    @Override
    protected final String getApiKey() {
        return "";
    }

    @Override
    protected final Class getResultType() {
        return SearchResult.class;
    }

    @Override
    protected final Object createResult() {
        return new SearchResult();
    }

    @Override
    protected final Object mergeResults(Object result, Object params) {
        // When both are SearchResult objects, the reply's extras are replaced by the request's,
        // which default to an empty array.
        if (result != null && params != null && result instanceof SearchResult && params instanceof SearchResult) {
            ((SearchResult) result).searchTerm = ((SearchResult) params).searchTerm;
            ((SearchResult) result).extras = ((SearchResult) params).extras;
        }
        return result;
    }

    public static StickerResult[] toStickerResults(Object[] items) {
        // The output matches the input in length; items of any other type leave null slots.
        StickerResult[] retVal = new StickerResult[items.length];
        for (int i = 0; i < items.length; i++) {
            Object item = items[i];
            if (item instanceof Imoji) {
                // Single stickers get no name, so isCategory is false for them.
                retVal[i] = new StickerResult(
                        ContentSource.IMOJI,
                        ((Imoji) item).getImojiId(),
                        null,
                        ((Imoji) item).getUrl(),
                        ((Imoji) item).getThumbUrl());
            } else if (item instanceof ImojiCategory) {
                ImojiCategory category = (ImojiCategory) item;
                // Categories store their search text as the id and their title as the name, with
                // the cover image taken from the category's sticker.
                retVal[i] = new StickerResult(
                        ContentSource.IMOJI,
                        category.getSearchText(),
                        category.getTitle(),
                        category.getImoji().getUrl(),
                        category.getImoji().getThumbUrl());
            }
        }

        return retVal;
    }

    @Override
    public final int getPageSize() {
        return 48;
    }

    public static class StickerResult extends ApiResult {
        public StickerResult(ContentSource contentSource, String searchTerm, String name, String url, String thumbUrl) {
            // url and cover_url both take url, so a named item counts as a category whenever url
            // is non-null.
            this.stickerID = contentSource.getLabel();
            this._id = searchTerm;
            this.url = url;
            this.cover_url = url;
            this.name = name;
            this.thumb_url = thumbUrl;
        }

        public StickerResult() {
        }

        public String getSearch() {
            // Items labelled with ContentSource.FLEKSY search by name and all others by id; the
            // no-argument constructor starts with that label.
            if (this.stickerID.equals(ContentSource.FLEKSY.getLabel())) {
                return this.name;
            }
            return this._id;
        }

        public String getAssetID() {
            // Returns the last path segment, such as b.png from a url ending /a/b.png; with no
            // slash the whole string is returned. At least one of url and cover_url must be
            // non-null.
            String cover = this.url != null ? this.url : this.cover_url;
            return cover.substring(cover.lastIndexOf("/") + 1, cover.length());
        }

        public boolean isCategory() {
            // Together with isPlus, this splits items into categories, plus entries that have a
            // name and no URLs, and plain stickers.
            return this.name != null && this.cover_url != null;
        }


        public boolean isPlus() {
            return this.name != null && this.url == null && this.cover_url == null;
        }

        public String getStickerID() {
            return this.stickerID;
        }

        @Override
        public String getURL() {
            // Named items show their cover, and all others their own url.
            return this.name != null ? this.cover_url : this.url;
        }

        public String[] campaign;
        public String category_id;
        public String category_name;
        public String[] keywords;
        public String url;
        public String name;
        public String _id;
        public String thumb_url;

        public boolean isPromo;

        public String cover_url;


        private String stickerID = ContentSource.FLEKSY.getLabel();

        @Override
        public String toString() {
            return "StickerResult{id='" + this._id + "', url='" + this.url + "', keywords=" + Arrays.toString(this.keywords) + ", category_name='" + this.category_name + "', category_id='" + this.category_id + "', cover_url='" + this.cover_url + "', name=" + this.name + "}";
        }
    }

    public static class SearchResult {
        public SearchResult(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        public SearchResult() {
        }

        public SearchResult(StickerResult[] extras) {
            this.extras = extras;
        }

        public SearchResult(String searchTerm, StickerResult[] extras) {
            this.searchTerm = searchTerm;
            this.extras = extras;
        }

        @Override
        public String toString() {
            return "SearchResult{results=" + Arrays.toString(this.results) + ", searchTerm=" + this.searchTerm + "}";
        }


        /**
         * Starts empty; only a constructor passed a null array makes it null.
         */
        public StickerResult[] extras = new StickerResult[0];
        public StickerResult[] results;
        public String searchTerm;
    }
}
