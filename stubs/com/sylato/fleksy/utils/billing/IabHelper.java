package com.sylato.fleksy.utils.billing;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

/**
 * Stand-in for the Google Play billing sample's IabHelper (a Play billing helper class, not
 * served as a library). It answers "not purchased": the inventory is empty and a purchase result
 * is a cancelled purchase.
 */
public class IabHelper {
    boolean debugLog = false;
    boolean setupDone = false;
    boolean disposed = false;
    boolean subscriptionsSupported = false;
    boolean asyncInProgress = false;
    Context context;
    ServiceConnection serviceConnection;
    IInAppBillingService service;
    int requestCode;
    PurchaseListener purchaseListener;
    String purchasingItemType;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another is in progress.");
        }
        asyncInProgress = true;
    }

    void flagEndAsync() {
        asyncInProgress = false;
    }

    void logDebug() {
    }

    void logError(String message) {
    }

    int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        return code instanceof Number ? ((Number) code).intValue() : 0;
    }

    static String getResponseDesc(int code) {
        return code == 0 ? "OK" : "Error " + code;
    }

    public void queryInventoryAsync(InventoryListener listener) {
        listener.onInventoryResult(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        flagEndAsync();
        if (purchaseListener != null) {
            purchaseListener.onPurchaseResult(new IabResult(-1005, "User canceled."), null);
        }
        return true;
    }
}
