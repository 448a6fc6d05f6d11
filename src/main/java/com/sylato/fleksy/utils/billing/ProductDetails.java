/*
 * Holds one store product: its main SKU plus a list of related SKUs, a price rounded to two
 * decimals, display strings, raw JSON, and free and purchased flags. countSlots works out from the
 * SKU names how many slot SKUs the product covers.
 */
package com.sylato.fleksy.utils.billing;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetails {
    private boolean free;
    private double price = 0.0d;
    private String priceString = "";
    private String currencyCode = "";
    private JSONObject rawJson;
    private boolean purchased = false;
    /**
     * Starts empty; the two-argument constructor adds the main SKU, and loadSkus replaces the
     * whole list.
     */
    private List<String> skus = new ArrayList<>();
    private String sku = "";
    private String title = "";
    private String description = "";
    private String type = "";

    public ProductDetails() {
    }

    /**
     * Builds a product that is marked free, with the key as both its main SKU and its only listed
     * SKU.
     */
    public ProductDetails(String str, boolean z) {
        this();
        this.sku = str;
        this.skus.add(str);
        this.free = true;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final String getSku() {
        return this.sku;
    }

    public final void setSku(String str) {
        this.sku = str;
    }

    public final double getPrice() {
        return this.price;
    }

    public final void setPrice(double d) {
        // Rounds half up to two decimals, for example 0.999 becomes 99.9, rounds to 100, and ends
        // as 1.0.
        this.price = Math.round(d * 100.0d) / 100.0d;
    }

    public final String getPriceString() {
        return this.priceString;
    }

    public final void setPriceString(String str) {
        this.priceString = str;
    }

    public final String getCurrencyCode() {
        return this.currencyCode;
    }

    public final void setCurrencyCode(String str) {
        this.currencyCode = str;
    }

    /**
     * Returns the live list, so changes made by the caller change this product.
     */
    public final List<String> getSkus() {
        return this.skus;
    }

    public final void loadSkus(JSONArray jSONArray) {
        // The list is emptied first; a JSONException keeps only the entries read before the bad
        // one.
        this.skus.clear();
        try {
            for (int i = 0; i < jSONArray.length(); i++) {
                this.skus.add(jSONArray.getString(i));
            }
        } catch (JSONException ignored) {
        }
    }

    public final boolean containsSku(String str) {
        return this.skus.contains(str);
    }

    public final boolean isPurchased() {
        return this.purchased;
    }

    public final void markPurchased(boolean z) {
        this.purchased = true;
    }

    private JSONObject getRawJson() {
        return this.rawJson;
    }

    public final void setRawJson(JSONObject jSONObject) {
        this.rawJson = jSONObject;
    }

    private boolean hasRawJson() {
        return this.rawJson != null;
    }

    public final String getType() {
        return this.type;
    }

    public final void setType(String str) {
        this.type = str;
    }

    public final boolean isFree() {
        return this.free;
    }

    public final void setFree(boolean z) {
        this.free = z;
    }

    private String getDescription() {
        return this.description;
    }

    public final void setDescription(String str) {
        this.description = str;
    }

    /**
     * Case-sensitive substring test on the main SKU only.
     */
    public final boolean isSlot() {
        return this.sku.contains("slot");
    }

    /**
     * Counts the main SKU once, then each other listed SKU that contains "slot"; for example main
     * "slot_a" with list [slot_a, slot_b, theme] gives 2.
     */
    public final int countSlots() {
        int i = isSlot() ? 1 : 0;
        for (String str : this.skus) {
            // Copies of the main SKU in the list are skipped, so it is not counted twice.
            if (str.contains("slot") && !str.equals(this.sku)) {
                i++;
            }
        }
        return i;
    }
}
