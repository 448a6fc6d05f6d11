/*
 * Handles the end of setup for an inventory refresh: a logged-in store backend is asked for prices
 * of all known item keys, and otherwise only the cloud inventory is queried.
 */
package com.sylato.fleksy.utils.billing;

import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;

final class SetupFinishedListener implements AuthCallbacks.AuthError {
    private BillingManager manager;

    SetupFinishedListener(BillingManager billingManager) {
        this.manager = billingManager;
    }

    @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthError
    public final void onSetupFinished(PaymentResult paymentResult) {
        // A setup failure is only logged; the query below runs anyway and lets isLoggedIn decide
        // the path.
        if (!paymentResult.c()) {
            BillingManager.logMessage("Problem setting up in-app billing: ".concat(String.valueOf(paymentResult)));
        }
        try {
            if (this.manager.backend.isLoggedIn()) {
                // Starts the chain inventoryListener, then cloud inventory, then store inventory.
                this.manager.backend.onScopes(this.manager.inventoryListener, this.manager.storeSelector.getItemKeys());
            } else {
                this.manager.queryCloudInventory();
            }
        } catch (Exception e) {
            EventTracker.getInstance(this.manager.context);
            // Also catches the failure when dispose() has already set backend to null, and tags
            // the report with the method name.
            EventTracker.logException(BillingManager.createErrorException(paymentResult, "setUpAndGetItemsInfo()", e));
        }
    }
}
