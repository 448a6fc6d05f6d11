package com.sylato.fleksy.utils.billing;

/**
 * Stand-in for the Google Play billing sample's inventory callback (not served as a library).
 */
interface InventoryListener {
    void onInventoryResult(IabResult result, Inventory inventory);
}
