package com.sylato.fleksy.utils.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play billing sample's Inventory (a Play billing helper class, not
 * served as a library): the owned items and the listed items by SKU.
 */
public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<>();
    Map<String, SkuDetails> skuMap = new HashMap<>();
}
