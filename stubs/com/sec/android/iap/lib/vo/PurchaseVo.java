package com.sec.android.iap.lib.vo;

/**
 * Stand-in for the Samsung IAP SDK v3 (not served by any registry): a payment's receipt.
 */
public class PurchaseVo {
    private final String itemId;
    private final String purchaseId;
    private final String purchaseDate;

    public PurchaseVo(String itemId, String purchaseId, String purchaseDate) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.purchaseDate = purchaseDate;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseDate() {
        return purchaseDate;
    }
}
