package com.sylato.fleksy.utils.billing;

/**
 * Stand-in for the Google Play billing sample's Purchase (a Play billing helper class, not served
 * as a library): one bought item.
 */
public class Purchase {
    public String sku;
    public String developerPayload;
    public String token;
}
