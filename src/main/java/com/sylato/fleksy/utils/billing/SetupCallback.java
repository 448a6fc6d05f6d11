package com.sylato.fleksy.utils.billing;

/**
 * Handles the result of the billing setup
 */
final class SetupCallback implements SetupListener{
    final BillingHelper owner;

    SetupCallback(BillingHelper o){
        owner = o;
    }

    /**
     * Called when billing setup has completed, and makes an inventory request.
     */
    @Override
    public final void onSetupFinished(IabResult result){
        if (!result.isSuccess()){
            new StringBuilder("Problem setting up in-app billing: ").append(result);
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (owner.iabHelper == null) return;

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        owner.iabHelper.queryInventoryAsync(owner.inventoryListener);
    }
}
