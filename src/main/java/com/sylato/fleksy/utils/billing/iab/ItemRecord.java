package com.sylato.fleksy.utils.billing.iab;

/**
 * A store's listing of one item: its price and title.
 */
public final class ItemRecord {
    private final String sku;
    private final double price;
    private final String priceString;
    private final String currencyCode;
    private String title;
    private String type;

    public ItemRecord(String sku, double price, String priceString, String currencyCode) {
        this.sku = sku;
        this.price = price;
        this.priceString = priceString;
        this.currencyCode = currencyCode;
    }

    public ItemRecord(String sku, double price, String priceString, String currencyCode, String title, String type) {
        this(sku, price, priceString, currencyCode);
        this.title = title;
        this.type = type;
    }

    public final String getSku() {
        return this.sku;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getType() {
        return this.type;
    }

    public final String getPriceString() {
        return this.priceString;
    }

    public final double getPrice() {
        return this.price;
    }

    public final String getCurrencyCode() {
        return this.currencyCode;
    }
}
