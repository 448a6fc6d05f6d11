package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung IAP SDK v3 (not served by any registry): one owned item.
 */
public class InboxVo {
    private final String itemId;
    private final String paymentId;
    private final String purchaseDate;

    public InboxVo(String itemId, String paymentId, String purchaseDate) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseDate = purchaseDate;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }
}
