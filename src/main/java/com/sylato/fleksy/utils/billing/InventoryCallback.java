/*
 * Handles the inventory query result for the owning BillingHelper. It records whether "fleksy" is
 * owned with a matching payload and keeps the item's price for purchase tracking.
 */
package com.sylato.fleksy.utils.billing;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.TrialManager;

import java.util.Currency;

/**
 * Handles inventory query responses.
 * */
final class InventoryCallback implements InventoryListener{
    final BillingHelper owner;

    InventoryCallback(BillingHelper o){
        owner = o;
    }

    @Override
    public final void onInventoryResult(IabResult result, Inventory inventory){
        if (owner.iabHelper == null) return; // Intentionally stop listening

        // Is it a failure?
        if (result.isFailure()){
            new StringBuilder("Failed to query inventory: ").append
                    (result);
            // The one-shot Context helper is disposed on failure as well, so its binding is
            // released on either outcome.
            if (owner.disposeAfterCheck) owner.dispose();
            return;
        }

        Purchase fleksyPurchase = inventory.purchaseMap.get
                ("fleksy");

        boolean purchased = fleksyPurchase != null &&
                BillingHelper.verifyPayload(fleksyPurchase);

        // The flag is written after every successful query, so it is also cleared when no verified
        // purchase is found. commit completes the write before TrialManager reloads the purchase
        // state.
        owner.prefs.edit().putBoolean(owner.appContext.getString(R.string
                .purchasedFleksy_key), purchased).commit();
        TrialManager.loadPurchaseState(owner.appContext);

        if (purchased && owner.upgradeCallback != null) owner.upgradeCallback.invoke();

        // Get item price
        SkuDetails details = inventory.skuMap.get("fleksy");
        if (details != null){
            new StringBuilder("Price: ").append(details.price);
            new StringBuilder("Currency code: ").append
                    (details.currencyCode);
            try{
                owner.price = details.price;
                owner.purchaseType = details.currencyCode;

                Currency cur = Currency.getInstance(owner.purchaseType);
                String symbol = cur.getSymbol();

                // Example: price "$4.99" with code "USD". If the locale's symbol is "$", removing
                // it gives "4.99". If the symbol is "US$", nothing matches, and the later "$"
                // replacement still gives "4.99". An unknown code makes Currency.getInstance
                // throw, and both fields are reset to null.
                owner.price = owner.price.replace(symbol, "");
                if (owner.price.contains("$"))
                    owner.price = owner.price.replace("$", "");

                new StringBuilder("Got currency symbol: ").append(symbol).append(" price: ")
                        .append(owner.price);
            } catch (Exception e){
                new StringBuilder("Can't figure out the price! ").append(e.getMessage());
                owner.price = null;
                owner.purchaseType = null;
            }
        }

        if (owner.disposeAfterCheck) owner.dispose();
    }
}
