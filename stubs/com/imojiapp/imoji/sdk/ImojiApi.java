package com.imojiapp.imoji.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Imoji sticker SDK (not served): init keeps the configured instance; search asks
 * the sticker search server named by the string resource imoji_api_url and hands the stickers found
 * to the callback on the main thread.
 */
public class ImojiApi {

    private static ImojiApi instance;

    private final Context context;
    private final int resultCount;

    private ImojiApi(Context context, int resultCount) {
        this.context = context;
        this.resultCount = resultCount;
    }

    public static synchronized void init(Context context, String key, String secret, ImojiApi api) {
        instance = api;
    }

    /** The configured instance, or a default one for this context. */
    public static synchronized ImojiApi with(Context context) {
        if (instance == null) {
            instance = new Builder(context).build();
        }
        return instance;
    }

    public void search(final String query, final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        int res = context.getResources().getIdentifier("imoji_api_url", "string", context.getPackageName());
        final String base = res == 0 ? null : context.getString(res);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (base == null) throw new IllegalStateException("imoji_api_url is not set");
                    HttpURLConnection connection = (HttpURLConnection) new URL(base + "search?query=" + URLEncoder.encode(query, "UTF-8") + "&limit=" + resultCount).openConnection();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                    } finally {
                        connection.disconnect();
                    }
                    JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
                    final List<Imoji> imojis = new ArrayList<>();
                    for (int i = 0; i < results.length() && i < resultCount; i++) {
                        JSONObject item = results.getJSONObject(i);
                        imojis.add(new Imoji(item.getString("id"), item.getString("url"), item.optString("thumb", item.getString("url"))));
                    }
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(imojis);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }

    public static class Builder {

        private final Context context;
        private int resultCount = 60;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder defaultResultCount(int count) {
            resultCount = count;
            return this;
        }

        public ImojiApi build() {
            return new ImojiApi(context, resultCount);
        }
    }
}
