package com.imojiapp.imoji.sdk;

/**
 * Stand-in for the Imoji SDK's sticker category: its search text, title and cover sticker.
 */
public class ImojiCategory {

    private final String searchText;
    private final String title;
    private final Imoji imoji;

    public ImojiCategory(String searchText, String title, Imoji imoji) {
        this.searchText = searchText;
        this.title = title;
        this.imoji = imoji;
    }

    public String getSearchText() {
        return searchText;
    }

    public String getTitle() {
        return title;
    }

    public Imoji getImoji() {
        return imoji;
    }
}
