/*
 * Handles the end of a purchase flow. On success with a matching payload for "fleksy", it marks
 * the upgrade as bought and sends tracking events. On the failure codes 7 and -1005 it queries the
 * inventory again, so InventoryCallback rewrites the stored state.
 */
package com.sylato.fleksy.utils.billing;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.EventTracker;
import com.sylato.fleksy.utils.TrialManager;

/**
 * Handles purchase responses.
 */
final class PurchaseCallback implements PurchaseListener{
    final BillingHelper owner;

    PurchaseCallback(BillingHelper o){
        owner = o;
    }

    @Override
    public final void onPurchaseResult(IabResult result, Purchase purchase){
        if (owner.iabHelper == null) return; // Intentionally stop listening

        if (result.isFailure()){
            if (result.response == 7){
                // item already owned: restore the purchase state from the inventory
                owner.iabHelper.queryInventoryAsync(owner.inventoryListener);
            } else if (result.response == -1005){
                // refresh our data
                owner.iabHelper.queryInventoryAsync(owner.inventoryListener);
            }

            new StringBuilder("Error purchasing: ").append(result);
            return;
        }
        if (!BillingHelper.verifyPayload(purchase)){
            return;
        }

        if (purchase.sku.equals("fleksy")){
            // The key string is read through owner.activity, so this path expects a helper built
            // with the Activity constructor.
            owner.prefs.edit().putBoolean(owner.activity.getString(R
                    .string.purchasedFleksy_key), true).commit();
            TrialManager.loadPurchaseState(owner.appContext);
            EventTracker.sendEvent("Upgrade", "Bought Fleksy");
            EventTracker.setCustomDimension(1, "Paid");

            // Only an earlier inventory query sets price and purchaseType. If that query failed or
            // returned no item details, the purchase is still recorded, but no purchase event is
            // sent.
            if (owner.price != null && owner.purchaseType != null &&
                    !owner.price.isEmpty() && !owner.purchaseType.isEmpty()){
                EventTracker.sendPurchase(purchase, owner.price, owner.purchaseType);
            }
        }
    }
}
