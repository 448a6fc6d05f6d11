package com.imojiapp.imoji.sdk;

/**
 * Stand-in for the Imoji SDK's sticker: its id and image URLs.
 */
public class Imoji {

    private final String imojiId;
    private final String url;
    private final String thumbUrl;

    public Imoji(String imojiId, String url, String thumbUrl) {
        this.imojiId = imojiId;
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    public String getImojiId() {
        return imojiId;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }
}
