package com.imojiapp.imoji.sdk;

import android.content.Context;

/**
 * Stand-in for the Imoji sticker SDK (not served): init keeps the configured instance.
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
