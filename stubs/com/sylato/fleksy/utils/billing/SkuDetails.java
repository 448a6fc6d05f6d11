package com.sylato.fleksy.utils.billing;

/**
 * Stand-in for the Google Play billing sample's SkuDetails (a Play billing helper class, not
 * served as a library): an item's listed price.
 */
public class SkuDetails {
    String price;
    String currencyCode;
}
