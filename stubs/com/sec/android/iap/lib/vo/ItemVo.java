package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung IAP SDK v3 (not served by any registry): one listed item and its price.
 */
public class ItemVo {
    private final String itemId;
    private final double itemPrice;
    private final String itemPriceString;
    private final String currencyUnit;

    public ItemVo(String itemId, double itemPrice, String itemPriceString, String currencyUnit) {
        this.itemId = itemId;
        this.itemPrice = itemPrice;
        this.itemPriceString = itemPriceString;
        this.currencyUnit = currencyUnit;
    }

    public String getItemId() {
        return itemId;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return itemPriceString;
    }

    public String getCurrencyUnit() {
        return currencyUnit;
    }
}
