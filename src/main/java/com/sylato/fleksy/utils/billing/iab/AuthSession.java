package com.sylato.fleksy.utils.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of one inventory query: the owned items and the store's item listings.
 */
public final class AuthSession {
    private final List<PurchaseRecord> records = new ArrayList<>();
    private final Map<String, ItemRecord> items = new HashMap<>();

    public final void addRecord(PurchaseRecord record) {
        this.records.add(record);
    }

    public final List<PurchaseRecord> getRecords() {
        return this.records;
    }

    public final void addRecords(List<PurchaseRecord> list) {
        this.records.addAll(list);
    }

    public final Iterable<PurchaseRecord> getPurchases() {
        return this.records;
    }

    public final void addItem(ItemRecord item) {
        this.items.put(item.getSku(), item);
    }

    public final ItemRecord getItemRecord(String sku) {
        return this.items.get(sku);
    }
}
