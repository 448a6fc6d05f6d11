/*
 * Client for a GIF service: it builds search, trending and tag URLs with a page size of 48 and a
 * key from resources, and parses replies into SearchResult. For searches the original term travels
 * as params, and mergeResults copies it onto the reply so listeners can tell which query it
 * answers. GifResult picks the URL for each use, and Glide loads its preview through getURL.
 */
package com.sylato.fleksy.ui.utils;

import android.content.Context;

import com.sylato.fleksy.kb.R;

import java.util.Arrays;

public final class GifAPI extends BaseApi {

    public GifAPI(Context context) {
        super(context);
    }

    private String searchUrl(String searchTerm, int limit, int pos) {
        // For Happy Cat the tag is happy+cat, so the URL ends
        // search?tag=happy+cat&limit=48&offset=0&safesearch=moderate, followed by the key.
        return withApiKey(getBaseUrl() + "search?tag=" + searchTerm + "&limit=" + limit + "&offset=0&safesearch=moderate");
    }

    private String trendingUrl(int limit, int pos) {
        return withApiKey(getBaseUrl() + "trending?limit=" + limit + "&offset=0");
    }

    private String tagsUrl(String type, int limit, int pos) {
        return withApiKey(getBaseUrl() + "tags?type=" + type + "&limit=" + limit + "&offset=0");
    }

    private String withApiKey(String url) {
        // The key is appended with an ampersand, so the URL passed in must already hold a query
        // part, as each builder's does.
        return url + "&key=" + this.context.getString(R.string.riffsy_api_key);
    }

    public final void search(String searchTerm) {
        // The params keep the term as typed, not in its query form.
        execute(searchUrl(toQueryString(searchTerm), getPageSize(), 0), new SearchResult(searchTerm));
    }

    public final void loadTrending() {
        // Null params leave the reply unmerged, so its searchTerm is whatever the JSON held, if
        // anything.
        execute(trendingUrl(getPageSize(), 0), null);
    }

    public final void loadTags(String type) {
        execute(tagsUrl(type, getPageSize(), 0), null);
    }

    @Override
    protected final String getBaseUrl() {
        return this.context.getString(R.string.gif_api_url);
    }

    @Override
    protected final String getApiKey(){
        return this.context.getString(R.string.riffsy_api_key);
    }

    @Override
    public final int getPageSize() {
        return 48;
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
        // The merge runs only when both are SearchResult objects; a null reply from the parser is
        // passed on as null.
        if (result != null && params != null && result instanceof SearchResult && params instanceof SearchResult) {
            ((SearchResult) result).searchTerm = ((SearchResult) params).searchTerm;
        }
        return result;
    }

    public static class SearchMedia {
        public GifImage gif;
        public GifImage loopedmp4;
        public GifImage mp4;
        public GifImage tinygif;

        @Override
        public String toString() {
            return "SearchMedia{gif=" + this.gif + ", mp4=" + this.mp4 + ", tinygif=" + this.tinygif + ", tinygif=" + this.loopedmp4 + "}";
        }
    }

    public static class GifImage {
        public String preview;
        public String url;

        @Override
        public String toString() {
            return "GifImage{url='" + this.url + "', preview=" + this.preview + "}";
        }
    }

    public static class SearchResult {
        public GifResult[] results;
        public String searchTerm;
        public GifResult[] tags;

        public SearchResult() {
        }

        public SearchResult(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        @Override
        public String toString() {
            return "SearchResult{results=" + Arrays.toString(this.results) + ", tags=" + Arrays.toString(this.tags) + "}";
        }
    }

    public static class GifResult extends ApiResult {
        public boolean isCategory() {
            // Entries with a name are tag categories shown by their image; all others are GIFs
            // read from media.
            return this.name != null;
        }


        public String getLoadUrl() {
            if (isCategory()) {
                return this.image;
            }
            // This expects at least one media entry with a tinygif.
            return this.media[0].tinygif.url;
        }

        @Override
        public String getURL() {
            // Glide therefore shows a category's image or a GIF's tiny preview.
            return getLoadUrl();
        }

        public String getShareUrl() {
            if (isCategory()) {
                // Categories have nothing to share or play, so the share and video getters return
                // null for them.
                return null;
            }
            return this.media[0].gif.url;
        }

        public String getMP4Url() {
            if (isCategory()) {
                return null;
            }
            return this.media[0].mp4.url;
        }

        public String getLoopedMP4Url() {
            if (isCategory()) {
                return null;
            }
            return this.media[0].loopedmp4.url;
        }

        /**
         * Gson fills these fields by matching JSON names.
         */
        public String id;
        public SearchMedia[] media;
        public String name;
        public String image;
        public String path;
        public String url;

        @Override
        public String toString() {
            return "GifResult{id='" + this.id + "', url='" + this.url + "', media=" + Arrays.toString(this.media) + ", path='" + this.path + "', image='" + this.image + "', name=" + this.name + "}";
        }
    }
}
