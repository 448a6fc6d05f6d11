package com.sylato.fleksy.utils.billing.iab;

import java.util.Date;

/**
 * One owned item as a store or the cloud reports it.
 */
public final class PurchaseRecord {
    private final String sku;
    private final String orderId;
    private final Date purchaseTime;
    private final boolean free;
    private String developerPayload;

    public PurchaseRecord(String sku, boolean free) {
        this(sku, null, null, free);
    }

    public PurchaseRecord(String sku, String orderId, Date purchaseTime, boolean free) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.free = free;
    }

    public PurchaseRecord(String sku, String orderId, Date purchaseTime, boolean free, String developerPayload) {
        this(sku, orderId, purchaseTime, free);
        this.developerPayload = developerPayload;
    }

    public final String getSku() {
        return this.sku;
    }

    public final boolean isFree() {
        return this.free;
    }

    public final String getDeveloperPayload() {
        return this.developerPayload;
    }
}
