/*
 * Runs in-app billing for one activity: it builds one of three store backends, chosen by the
 * InventoryManager, and runs setup on the cloud backend first. Inventory requests pass from
 * SetupFinishedListener to inventoryListener (store prices), then to cloudInventoryCallback (cloud
 * items), then to inventoryCallback (store items), and end in InventoryManager.processInventory.
 * Purchases run through PurchaseFreeListener (cloud only) or PurchasePaidListener (store login),
 * and results come back through purchaseListener. The backend field is the shared state: dispose()
 * sets it to null, and the callbacks read null as "this operation was torn down" and stop.
 */
package com.sylato.fleksy.utils.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.ProgressBar;

import com.sylato.variants.PackageVariants;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.InstallDate;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.amazon.AmazonIapStore;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.AuthSession;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;
import com.sylato.fleksy.utils.billing.iab.PurchaseRecord;
import com.sylato.fleksy.utils.iap.SamsungIapStore;

public final class BillingManager {
    private static boolean initialized;
    /**
     * Store backend for the current operation; it is replaced on every setUpBilling call and set
     * to null by dispose().
     */
    AuthProvider backend;
    /**
     * Created once in the constructor and reused by every setup, inventory query and free
     * purchase.
     */
    CloudBillingBackend cloudBackend;
    Context context;
    private boolean disposed;
    private boolean showProgress;
    private int retryCount;
    private String lastError;
    private boolean restoring;
    /**
     * Holds at most one dialog; createProgressDialog overwrites it and dismissProgress always
     * clears it.
     */
    private Dialog progressDialog;
    /**
     * Shared InventoryManager instance that decides the store and receives every price, inventory
     * and purchase result.
     */
    InventoryManager storeSelector;
    Activity activity;
    private String publicKey;
    /**
     * Receives the store's price query, which SetupFinishedListener starts; it then always moves
     * on to the cloud inventory.
     */
    AuthCallbacks.AuthScopes inventoryListener = new AuthCallbacks.AuthScopes() { // from class: com.sylato.fleksy.utils.billing.BillingManager.1
        @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthScopes
        public final void onScopes(PaymentResult paymentResult, AuthSession authSession) {
            BillingManager.this.dismissProgress();
            // A null backend means dispose() already ran, so nothing more is queried.
            if (BillingManager.this.backend == null) {
                BillingManager.this.dispose();
                return;
            }
            // When d() is true, prices are left as they were, but the cloud inventory is still
            // fetched.
            if (paymentResult.d()) {
                BillingManager.logMessage("Failed to query inventory INFO: ".concat(String.valueOf(paymentResult)));
            } else {
                BillingManager.this.storeSelector.updatePrices(authSession);
            }
            // Chains to cloudInventoryCallback, which later calls inventoryCallback if the store
            // backend is logged in.
            BillingManager.this.queryCloudInventory();
        }
    };
    /**
     * Gets the end result of any purchase, free or paid, and disposes the manager on both
     * outcomes, so each purchase needs a new setup.
     */
    AuthCallbacks.AuthListener purchaseListener = new AuthCallbacks.AuthListener() { // from class: com.sylato.fleksy.utils.billing.BillingManager.2
        @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthListener
        public final void onPurchase(PaymentResult paymentResult, PurchaseRecord purchaseRecord) {
            // Returns without disposing, because a null backend means dispose() already ran.
            if (BillingManager.this.backend == null) {
                return;
            }
            if (paymentResult.d()) {
                // The purchase record is passed even on this path and may be null.
                BillingManager.this.storeSelector.onPurchaseResult(purchaseRecord);
                // -1005 is a purchase the user cancelled, which is not reported
                if (purchaseRecord == null && paymentResult.a() != -1005) {
                    EventTracker.getInstance(BillingManager.this.context);
                    EventTracker.logException(new Exception("Failed to buy item. " + paymentResult.b()));
                }
                BillingManager.logMessage("Error purchasing: ".concat(String.valueOf(paymentResult)));
                BillingManager.this.dispose();
                return;
            }
            BillingManager.this.storeSelector.onPurchaseCompleted(purchaseRecord);
            BillingManager.this.dispose();
        }
    };
    /**
     * Last step of an inventory refresh: the store's items, or the cloud session as passed on, go
     * to processInventory, and then the manager is disposed.
     */
    AuthCallbacks.AuthResponse inventoryCallback = new AuthCallbacks.AuthResponse() { // from class: com.sylato.fleksy.utils.billing.BillingManager.3
        @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthResponse
        public final void onResponse(PaymentResult paymentResult, AuthSession authSession) {
            BillingManager.this.dismissProgress();
            if (paymentResult.d()) {
                BillingManager.logMessage("Failed to query inventory: ".concat(String.valueOf(paymentResult)));
            }
            // Runs even when d() is true, so processInventory must cope with a failed or null
            // session.
            BillingManager.this.storeSelector.processInventory(authSession, BillingManager.this.restoring);
            BillingManager.this.dispose();
        }
    };
    /**
     * Gets the cloud inventory and, if the store backend is logged in, asks the store for its own
     * inventory using the cloud session as the base.
     */
    private AuthCallbacks.AuthResponse cloudInventoryCallback = new AuthCallbacks.AuthResponse() { // from class: com.sylato.fleksy.utils.billing.BillingManager.4
        @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthResponse
        public final void onResponse(PaymentResult paymentResult, AuthSession authSession) {
            if (BillingManager.this.backend == null) {
                BillingManager.this.dispose();
                return;
            }
            if (paymentResult.d()) {
                BillingManager.logMessage("Failed to query Fleksy Cloud inventory: ".concat(String.valueOf(paymentResult)));
            }
            try {
                if (BillingManager.this.backend.isLoggedIn()) {
                    BillingManager.this.backend.onResponse(BillingManager.this.inventoryCallback, authSession);
                } else {
                    // Without a store login, the cloud items alone are processed, and this path
                    // does not call dispose().
                    BillingManager.this.storeSelector.processInventory(authSession, BillingManager.this.restoring);
                }
            } catch (Exception ignored) {
                // Any failure in the store query is turned into a result with code 6, so
                // processInventory and dispose still run.
                BillingManager.this.inventoryCallback.onResponse(new PaymentResult(6, "Inventory refresh error."), authSession);
            }
        }
    };

    static void logMessage(String str) {
    }

    /**
     * Builds a message such as "Result: 6 Message: x\nExtra Info: setUpAndGetItemsInfo()" from
     * a(), b() and the tag, and keeps the cause.
     */
    static Exception createErrorException(PaymentResult paymentResult, String str, Exception exc) {
        String str2 = "Result: " + paymentResult.a() + " Message: " + paymentResult.b();
        String str3 = str2 + "\nExtra Info: " + str;
        return new Exception(str3, exc);
    }

    /**
     * Only the application context is kept for long-lived helpers; the activity is kept for
     * dialogs and store login.
     */
    public BillingManager(Activity activity) {
        logMessage("Billing Initialized by: ".concat(String.valueOf(activity.getClass().getName())));
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.storeSelector = InventoryManager.getInstance(this.context);
        this.disposed = false;
        this.restoring = false;
        this.showProgress = false;
        this.publicKey = getPublicKey();
        this.cloudBackend = new CloudBillingBackend(this.context);
    }

    public final void showLoading() {
        this.progressDialog = createProgressDialog();
        new Handler().postDelayed(new Runnable() { // from class: com.sylato.fleksy.utils.billing.BillingManager.5
            @Override // java.lang.Runnable
            public final void run() {
                BillingManager.this.dismissProgress();
                BillingManager.this.showRestoreError();
            }
        }, 4000L);
    }

    public final void queryInventory(boolean z) {
        // On the Samsung store, an inventory query runs only when the caller passes true.
        if (!this.storeSelector.isSamsungStore() || z) {
            this.progressDialog = createProgressDialog();
            setUpBilling(new SetupFinishedListener(this), false);
        }
    }

    public final void purchase(String str, boolean z) {
        this.progressDialog = createProgressDialog();
        // A free item is set up through the cloud backend only (second argument true); a paid item
        // is set up through the store backend.
        if (z) {
            setUpBilling(new PurchaseFreeListener(this, str), true);
        } else {
            setUpBilling(new PurchasePaidListener(this, str), false);
        }
    }

    public final void setRestoring(boolean z) {
        this.restoring = z;
    }

    /**
     * showProgress starts false, so no progress dialog appears unless this is called before
     * queryInventory or purchase.
     */
    public final void enableProgressDialog(boolean z) {
        this.showProgress = true;
    }

    /**
     * Shows a toast only during a restore; setRestoring decides this.
     */
    private void showRestoreError() {
        if (this.restoring) {
            Context context = this.context;
            FleksyUtils.showToast(context.getString(R.string.restore_error), context);
        }
    }

    // The store public key is kept in parts and assembled at runtime
    private String getPublicKey() {
        // The assembled key is used only when the Google Play backend is built in setUpBilling.
        return new StringBuilder()
                .append(PackageVariants.isNotMainPackage(this.context)
                        ? "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnWuhjAb+zKo/7Y9bKs5FGXzod9uKPpmSHgXqsYM+dN1M1P73sAAS7PD7ojHAqLC82SIjm"
                        : "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnqxBN7lj5M8Oyzkt8FzRkZBsRP4VXgY3v0T9Hvnwna9vRqBvY8")
                .append(InstallDate.getPayloadForContext(this.context))
                .append(PackageVariants.isNotMainPackage(this.context)
                        ? "voiQj/BdeoH/dPdCTP+sUXNaBgZ0hIorsABvzfRc0IfsXAqkmx9SCOJFdMo8"
                        : "aODluDKgBNQlsxBVI0+xVSlkWomuPK48PtJW/MYZYEX76OdHHpM6PRmjNP6XjYz8mILid4fp9RJWOBjGZ5/Nt4nB0lequd")
                .append(FLVars.getLastPartOfPublicKey(this.context)).toString();
    }

    /**
     * The second argument marks a free purchase: the cloud setup result alone then decides, and
     * the store backend is built but never set up.
     */
    private void setUpBilling(final AuthCallbacks.AuthError authError, final boolean z) {
        try {
            // The store is checked in a fixed order; an unknown store fails at once through the
            // listener, and no cloud setup is run.
            if (this.storeSelector.isGooglePlayStore()) {
                this.backend = new AuthCallbacks(this.activity, this.publicKey);
            } else if (this.storeSelector.isAmazonStore()) {
                this.backend = new AmazonIapStore(this.context);
            } else if (this.storeSelector.isSamsungStore()) {
                this.backend = new SamsungIapStore(this.context);
            } else {
                authError.onSetupFinished(new PaymentResult(6, "Setup fail Unknown Store."));
                return;
            }
            // CloudBillingBackend.onError performs the cloud setup and calls this listener back at
            // once.
            this.cloudBackend.onError(new AuthCallbacks.AuthError() { // from class: com.sylato.fleksy.utils.billing.BillingManager.6
                @Override // com.sylato.fleksy.utils.billing.iab.AuthCallbacks.AuthError
                public final void onSetupFinished(PaymentResult paymentResult) {
                    // For a non-free request (second argument false) the cloud outcome is ignored,
                    // and setup continues on the store backend, which then calls the original
                    // listener.
                    if (paymentResult.c() || !z) {
                        if (!paymentResult.c() || !z) {
                            if (!z) {
                                BillingManager.this.backend.onError(authError);
                                return;
                            } else {
                                authError.onSetupFinished(new PaymentResult(6, "Setup failed " + paymentResult.b()));
                                return;
                            }
                        }
                        // Free purchase with c() true: the listener is told to go ahead with code
                        // 0 and the cloud message.
                        authError.onSetupFinished(new PaymentResult(0, paymentResult.b()));
                        return;
                    }
                    // Free purchase when c() is false: the cloud login is needed, so this fails
                    // with code 6 and is logged.
                    authError.onSetupFinished(new PaymentResult(6, "Setup fail. User not logged in to Fleksy Colud"));
                    EventTracker.getInstance(BillingManager.this.context);
                    EventTracker.logException(new Exception("Fleksy Cloud failed to set-up before buying free content!\n" + paymentResult.b()));
                }
            });
        } catch (NullPointerException e) {
            // NullPointerExceptions are logged only while the manager is not disposed, so a
            // callback that arrives late after dispose() stays quiet.
            if (!this.disposed) {
                EventTracker.getInstance(this.context);
                EventTracker.logException(e);
            }
        } catch (Exception e2) {
            EventTracker.getInstance(this.context);
            EventTracker.logException(e2);
            // Other setup failures still fall back to a cloud-only inventory query.
            queryCloudInventory();
        }
    }

    /**
     * Called by inventoryListener and SetupFinishedListener; the session argument is null because
     * the cloud backend creates its own.
     */
    final void queryCloudInventory() {
        try {
            this.cloudBackend.onResponse(this.cloudInventoryCallback, null);
        } catch (Exception e) {
            EventTracker.getInstance(this.context);
            EventTracker.logException(e);
            // If the cloud query cannot even be started, the operation ends here.
            dispose();
        }
    }

    private void setUpAndGetItemsInfo() {
        setUpBilling(new SetupFinishedListener(this), false);
    }

    /**
     * Returns null, and shows nothing, unless an activity exists and enableProgressDialog was
     * called.
     */
    private Dialog createProgressDialog() {
        Dialog dialog;
        if (this.activity != null && this.showProgress) {
            dialog = new Dialog(this.activity);
            dialog.requestWindowFeature(1);
            ProgressBar progressBar = new ProgressBar(this.activity, null, android.R.attr.progressBarStyleLarge);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setContentView(progressBar);
            // Not cancelable, so it stays up until dismissProgress runs from a callback or from
            // the delay in showLoading.
            dialog.setCancelable(false);
            dialog.show();
        } else {
            dialog = null;
        }
        return dialog;
    }

    final void dismissProgress() {
        try {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            EventTracker.getInstance(this.context);
            EventTracker.logException(e);
            return;
        } catch (Exception e2) {
            EventTracker.getInstance(this.context);
            EventTracker.logException(e2);
            return;
        } finally {
            this.progressDialog = null;
        }
    }

    private void purchaseFree(String str) {
        setUpBilling(new PurchaseFreeListener(this, str), true);
    }

    private void purchasePaid(String str) {
        setUpBilling(new PurchasePaidListener(this, str), false);
    }

    /**
     * Returns true when there is no backend or when the backend claims the result; callers can
     * take false to mean the result is not a billing result.
     */
    public final boolean handleActivityResult(int i, int i2, Intent intent) {
        return this.backend == null || this.backend.onActivityResult(i, i2, intent);
    }

    /**
     * Synchronized because callbacks from several backends may call it; a second call is harmless
     * since backend is already null.
     */
    public final synchronized void dispose() {
        // disposed only stops NullPointerException logging in setUpBilling; a later setup still
        // builds a new backend.
        this.disposed = true;
        if (this.backend != null) {
            this.backend.logout();
        }
        this.backend = null;
        dismissProgress();
    }

    private String getPublicKeyPrefix() {
        return PackageVariants.isNotMainPackage(this.context)
                ? "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnWuhjAb+zKo/7Y9bKs5FGXzod9uKPpmSHgXqsYM+dN1M1P73sAAS7PD7ojHAqLC82SIjm"
                : "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnqxBN7lj5M8Oyzkt8FzRkZBsRP4VXgY3v0T9Hvnwna9vRqBvY8";
    }
}
