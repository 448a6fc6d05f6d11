/*
 * Presents the cloud sync service through the AuthProvider interface, so item keys are read from
 * and written to the signed-in user's cloud data instead of a store. onError serves as setup and
 * answers at once from CloudAccounts.isSignedIn. onResponse reads three bundle lists into an
 * AuthSession, and requestToken writes one item key and reports it as a purchase. Each entry point
 * stores its listener in a field so the asynchronous SyncManager callbacks can reach it; logout
 * clears those fields. Login, scopes and activity results do nothing here.
 */
package com.sylato.fleksy.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylato.fleksy.cloud.sync.AmazonClientManager;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.cloud.sync.SyncManager;
import com.sylato.fleksy.cloud.backup.sync.CloudStore;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.AuthSession;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;
import com.sylato.fleksy.utils.billing.iab.PurchaseRecord;

import java.util.ArrayList;
import java.util.Set;

public final class CloudBillingBackend extends AuthProvider {
    private AuthCallbacks.AuthError setupListener;
    private AuthCallbacks.AuthResponse inventoryListener;
    private AuthCallbacks.AuthListener purchaseListener;

    public CloudBillingBackend(Context context) {
        super(context);
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final void onError(AuthCallbacks.AuthError authError) {
        this.setupListener = authError;
        // Signed in gives code 0, not signed in gives code 6, and the listener is called before
        // this method returns.
        PaymentResult paymentResult = CloudAccounts.isSignedIn(this.appContext) ? new PaymentResult(0, "Setup successful.") : new PaymentResult(6, "Setup failed. User not logged in! isAuthenticated ? " + CloudAccounts.isSignedIn(this.appContext));
        this.setupListener.onSetupFinished(paymentResult);
        // Set after the listener returns and whatever the sign-in result was.
        this.loggedIn = true;
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final void onResponse(AuthCallbacks.AuthResponse authResponse, AuthSession authSession) {
        this.inventoryListener = authResponse;
        if (!CloudAccounts.isSignedIn(this.appContext)) {
            // Without sign-in, the listener gets a null session, and BillingManager passes that on
            // to processInventory.
            this.inventoryListener.onResponse(new PaymentResult(6, "Inventory refresh error. User not logged in"), null);
        } else {
            SyncManager.getInstance(this.appContext).queueFileSync(new CloudStore.QueryCallback() { // from class: com.sylato.fleksy.utils.billing.CloudBillingBackend.1
                @Override // com.sylato.fleksy.cloud.backup.sync.CloudStore.QueryCallback
                public final void onResult(Bundle bundle) {
                    // A null bundle still reports success with an empty session.
                    AuthSession inventory = new AuthSession();
                    if (bundle != null) {
                        // Themes and extensions become records built with true and paid items with
                        // false, so one key in two lists produces two records.
                        if (bundle.containsKey("free_themes")) {
                            for (String key : bundle.getStringArrayList("free_themes")) {
                                inventory.addRecord(new PurchaseRecord(key, true));
                            }
                        }
                        if (bundle.containsKey("free_extensions")) {
                            for (String key : bundle.getStringArrayList("free_extensions")) {
                                inventory.addRecord(new PurchaseRecord(key, true));
                            }
                        }
                        if (bundle.containsKey("paid_items")) {
                            for (String key : bundle.getStringArrayList("paid_items")) {
                                inventory.addRecord(new PurchaseRecord(key, false));
                            }
                        }
                    }
                    CloudBillingBackend.this.inventoryListener.onResponse(new PaymentResult(0, "Inventory refresh successful."), inventory);
                }

                @Override // com.sylato.fleksy.cloud.backup.sync.CloudStore.QueryCallback
                public final void onNotFound() {
                    // A missing cloud record counts as an error and produces a null session.
                    CloudBillingBackend.this.inventoryListener.onResponse(new PaymentResult(6, "Inventory refresh error."), null);
                }
            }, "free_themes", "free_extensions", "paid_items");
        }
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final void requestToken(final String str, AuthCallbacks.AuthListener authListener) {
        this.purchaseListener = authListener;
        InventoryManager inventoryManager = InventoryManager.getInstance(this.appContext);
        if (!inventoryManager.isOwned(str) && !inventoryManager.isFreeItem(str)) {
            this.purchaseListener.onPurchase(new PaymentResult(6, "Purchase failed. Item is not free: " + str), null);
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(str);
        Bundle bundle = new Bundle();
        // A one-item list is written under one of two bundle keys, chosen by isOwned.
        if (inventoryManager.isOwned(str)) {
            bundle.putStringArrayList("free_themes", arrayList);
        } else {
            bundle.putStringArrayList("paid_items", arrayList);
        }
        SyncManager.getInstance(this.appContext).queueBundleSync(bundle, new CloudStore.UpdateCallback() { // from class: com.sylato.fleksy.utils.billing.CloudBillingBackend.2
            @Override // com.sylato.fleksy.cloud.backup.sync.CloudStore.UpdateCallback
            public final void onSuccess() {
                // Success always reports a record built with true for the requested key.
                CloudBillingBackend.this.purchaseListener.onPurchase(new PaymentResult(0, "Purchase successful."), new PurchaseRecord(str, true));
            }

            @Override // com.sylato.fleksy.cloud.backup.sync.CloudStore.UpdateCallback
            public final void onFailure(Exception exc) {
                if (exc != null) {
                    EventTracker.getInstance(CloudBillingBackend.this.appContext);
                    EventTracker.logException(new Exception("Fleksy Cloud purchase/unlock failed for key: " + str, exc));
                }
                // A null exception makes the message "Purchase failed.  Exception is null", with
                // two spaces, and nothing is logged.
                String message = exc == null ? " Exception is null" : exc.getMessage();
                // The no-internet toast is shown in addition to the failure result, not instead of
                // it.
                if (exc != null && (exc instanceof AmazonClientManager.NoInternetException)) {
                    FleksyUtils.showToastFromResource(R.string.no_internet_toast, CloudBillingBackend.this.appContext);
                }
                CloudBillingBackend.this.purchaseListener.onPurchase(new PaymentResult(6, "Purchase failed. " + message), null);
            }
        });
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final void logout() {
        this.loggedIn = false;
        this.purchaseListener = null;
        this.inventoryListener = null;
        this.setupListener = null;
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final void login(Activity activity, String str, int i, AuthCallbacks.AuthListener authListener, String str2) {
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final void onScopes(AuthCallbacks.AuthScopes authScopes, Set<String> set) {
    }

    @Override // com.sylato.fleksy.utils.billing.AuthProvider
    public final boolean onActivityResult(int i, int i2, Intent intent) {
        return false;
    }
}
