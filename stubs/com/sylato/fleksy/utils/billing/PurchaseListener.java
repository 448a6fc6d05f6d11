package com.sylato.fleksy.utils.billing;

/**
 * Stand-in for the Google Play billing sample's purchase callback (not served as a library).
 */
interface PurchaseListener {
    void onPurchaseResult(IabResult result, Purchase purchase);
}
