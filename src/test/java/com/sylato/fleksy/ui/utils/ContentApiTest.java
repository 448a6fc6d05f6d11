package com.sylato.fleksy.ui.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.localserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The query → results path of the GIF and sticker APIs against the local content server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentApiTest {

    private ContentServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ContentServer.start(app.getString(R.string.content_endpoint));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    static Object await(List<Object> results) throws InterruptedException {
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, results.size());
        return results.get(0);
    }

    private static List<String> gifIds(GifAPI.GifResult[] gifs) {
        List<String> ids = new ArrayList<>();
        for (GifAPI.GifResult gif : gifs) ids.add(gif.id);
        return ids;
    }

    @Test
    public void gifSearchFillsResultsWithTheMatchingImagesAndKeepsTheTypedTerm() throws Exception {
        final List<Object> results = new ArrayList<>();
        GifAPI api = new GifAPI(app);
        api.addListener(results::add);
        api.search("Happy Cat!");

        GifAPI.SearchResult result = (GifAPI.SearchResult) await(results);
        assertEquals("Happy Cat!", result.searchTerm);
        assertEquals(List.of("gif-cat", "gif-happy"), gifIds(result.results));
        assertTrue(result.results[0].getLoadUrl().endsWith("/img/cat.gif"));
        assertTrue(result.results[0].getMP4Url().endsWith("/img/cat.mp4"));
        assertTrue(server.requests().get(0).contains("search?tag=happy+cat&limit=48"));
    }

    @Test
    public void gifTagsAreCategoriesAndTrendingListsEveryImage() throws Exception {
        final List<Object> results = new ArrayList<>();
        GifAPI api = new GifAPI(app);
        api.addListener(results::add);
        api.loadTags(app.getString(R.string.gif_featured));
        GifAPI.SearchResult tags = (GifAPI.SearchResult) await(results);
        assertNull(tags.results);
        assertTrue(tags.tags[0].isCategory());
        assertNull(tags.tags[0].getShareUrl());

        results.clear();
        api.loadTrending();
        GifAPI.SearchResult trending = (GifAPI.SearchResult) await(results);
        assertNull(trending.searchTerm);
        assertEquals(ContentServer.IMAGES.size(), trending.results.length);
    }

    @Test
    public void stickerSearchCarriesItsExtrasAndCallsTheCallbackToo() throws Exception {
        final List<Object> results = new ArrayList<>();
        final List<Object> callback = new ArrayList<>();
        StickerAPI api = new StickerAPI(app);
        api.addListener(results::add);
        StickerAPI.StickerResult[] extras = {new StickerAPI.StickerResult()};
        api.searchWithExtras("puppy", extras, callback::add);

        StickerAPI.SearchResult result = (StickerAPI.SearchResult) await(results);
        assertEquals("puppy", result.searchTerm);
        assertArrayEquals(extras, result.extras);
        assertEquals("sticker-dog", result.results[0]._id);
        assertTrue(result.results[0].getURL().endsWith("/img/dog.gif"));
        assertEquals("dog.gif", result.results[0].getAssetID());
        assertEquals(1, callback.size());
    }

    @Test
    public void stickerCategoriesAreNamedCoverEntries() throws Exception {
        final List<Object> results = new ArrayList<>();
        StickerAPI api = new StickerAPI(app);
        api.addListener(results::add);
        api.loadCategories(new StickerAPI.StickerResult[0]);
        StickerAPI.SearchResult result = (StickerAPI.SearchResult) await(results);
        assertTrue(result.results[0].isCategory());
        assertEquals(result.results[0].name, result.results[0].getSearch());
    }

    @Test
    public void aFailedRequestYieldsTheEmptyResult() throws Exception {
        server.stop();
        server = null;
        final List<Object> results = new ArrayList<>();
        GifAPI api = new GifAPI(app);
        api.addListener(results::add);
        api.search("cat");
        GifAPI.SearchResult result = (GifAPI.SearchResult) await(results);
        assertNotNull(result);
        assertNull(result.results);
        assertEquals("cat", result.searchTerm);
    }
}
