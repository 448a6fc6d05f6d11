/*
 * Continues a paid purchase once store setup reports back: it starts the store's purchase flow
 * through backend.login, or it refuses the listed item IDs with a logged report and a failure
 * passed through purchaseListener.
 */
package com.sylato.fleksy.utils.billing;

import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;

final class PurchasePaidListener implements AuthCallbacks.AuthError {
    private String itemId;
    private BillingManager manager;

    PurchasePaidListener(BillingManager billingManager, String str) {
        this.manager = billingManager;
        this.itemId = str;
    }

    @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthError
    public final void onSetupFinished(PaymentResult paymentResult) {
        this.manager.dismissProgress();
        // A disposed manager counts as a setup failure, so InventoryManager hears of it here,
        // unlike the free path, which returns without a notice.
        if (!paymentResult.c() || this.manager.backend == null) {
            BillingManager.logMessage("Problem setting up in-app billing: ".concat(String.valueOf(paymentResult)));
            this.manager.storeSelector.notifyPurchaseFailed(this.itemId, false);
            return;
        }
        try {
            BillingManager.logMessage("Purchasing paid item: " + this.itemId);
            // These bundles are free and must never go through a paid purchase
            if (!"bundle0006".equals(this.itemId) && !"bundle0007".equals(this.itemId) && !"bundle0018".equals(this.itemId)) {
                // The backend is cleared before each login call; the purchase result arrives later
                // at purchaseListener.
                this.manager.backend.clear();
                this.manager.backend.login(this.manager.activity, this.itemId, 6605, this.manager.purchaseListener, "1keE8aB7b4758IA30K5793q1");
            } else {
                String str = "Trying to buy: " + this.itemId;
                String str2 = "Is item free?: " + this.manager.storeSelector.isFreeItem(this.itemId);
                // The whole inventory JSON is added to the report so the mismatch can be examined.
                String str3 = this.manager.storeSelector.getInventoryJson().toString();
                Exception exc = new Exception("Trying to buy something that is marked as free!\n" + str + "\n" + str2 + "\n" + str3);
                EventTracker.getInstance(this.manager.context);
                EventTracker.logException(exc);
                // Goes through purchaseListener, so the manager is disposed as for any failed
                // purchase.
                this.manager.purchaseListener.onPurchase(new PaymentResult(6, "Purchase failed. Trying to buy free stuff!"), null);
            }
        } catch (Exception e) {
            EventTracker.getInstance(this.manager.context);
            EventTracker.logException(e);
        }
    }
}
