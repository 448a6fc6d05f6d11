/*
 * Continues a free-item purchase once cloud setup reports back: on failure it tells
 * InventoryManager, and on success it asks the cloud backend to record the item, with
 * BillingManager.purchaseListener receiving the result.
 */
package com.sylato.fleksy.utils.billing;

import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;

final class PurchaseFreeListener implements AuthCallbacks.AuthError {
    private String itemId;
    private BillingManager manager;

    PurchaseFreeListener(BillingManager billingManager, String str) {
        this.manager = billingManager;
        this.itemId = str;
    }

    @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthError
    public final void onSetupFinished(PaymentResult paymentResult) {
        // Runs before any check, so the dialog closes on every outcome.
        this.manager.dismissProgress();
        if (!paymentResult.c()) {
            BillingManager.logMessage("Problem setting up in-app billing: ".concat(String.valueOf(paymentResult)));
            // true marks the failed item as free in the failure notice.
            this.manager.storeSelector.notifyPurchaseFailed(this.itemId, true);
        } else {
            // Disposed meanwhile: it stops without a failure notice or purchase result.
            if (this.manager.backend == null) {
                return;
            }
            try {
                BillingManager.logMessage("Purchasing free item: " + this.itemId);
                this.manager.cloudBackend.requestToken(this.itemId, this.manager.purchaseListener);
            } catch (Exception e) {
                EventTracker.getInstance(this.manager.context);
                EventTracker.logException(e);
            }
        }
    }
}
