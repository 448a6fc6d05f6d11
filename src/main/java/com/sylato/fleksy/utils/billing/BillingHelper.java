/*
 * Connects the app to the Google Play in-app billing service, finds out whether the upgrade item
 * "fleksy" is owned, and runs its purchase. The constructors call setUpBilling, which binds the
 * service. SetupCallback then queries the inventory, and InventoryCallback writes the owned state
 * and price back into this helper's fields. launchPurchaseFlow starts the buy intent on the
 * activity, and that activity must pass its result to handleActivityResult so that
 * PurchaseCallback receives it. Both callbacks check iabHelper, so dispose, which nulls it, also
 * silences results that arrive later.
 */
package com.sylato.fleksy.utils.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.EventTracker;
import com.sylato.fleksy.settings.ActionCallback;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.TrialManager;

/**
 * Sets up in-app billing for the Fleksy upgrade and keeps the purchase state in the preferences.
 */
public final class BillingHelper{
    //region:Members
    private final String logTag = "FleksyBilling";

    /**
     * Sent with each buy intent. verifyPayload compares purchases against the same literal, and a
     * purchase with any other payload counts as not owned.
     */
    private final String developerPayload = "1keE8aB7b4758IA30K5793q1"; // Used for verification
    SharedPreferences prefs;
    Context appContext;
    Activity activity;
    ActionCallback upgradeCallback;
    /**
     * True only for the Context constructor. InventoryCallback then disposes this helper after the
     * first inventory result, whether it succeeded or failed.
     */
    boolean disposeAfterCheck;

    /**
     * Filled by InventoryCallback: price holds the item's price with the currency symbol removed,
     * and purchaseType holds the currency code. Both are null until an inventory query has set
     * them, and again after a price parse failure.
     */
    String purchaseType, price;

    InventoryListener inventoryListener = new InventoryCallback(this);
    PurchaseListener purchaseListener = new PurchaseCallback(this);


    IabHelper iabHelper;
    //endregion

    protected static boolean initialized = false;

    /**
     * Important: Call dispose() to free memory.
     */
    public BillingHelper(Activity a, ActionCallback callback){
        // Only this constructor sets activity and upgradeCallback. launchPurchaseFlow starts the
        // buy intent from the activity, and PurchaseCallback reads its preference key through it.
        prefs = PreferenceManager.getDefaultSharedPreferences(a);
        appContext = a.getApplicationContext();
        activity = a;

        upgradeCallback = callback;
        disposeAfterCheck = false;

        setUpBilling();
    }

    /**
     * Used for a one-off ownership check. activity and upgradeCallback stay null, so an instance
     * built here has no activity from which to launch a purchase.
     */
    public BillingHelper(Context c){
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        appContext = c;

        disposeAfterCheck = true;

        setUpBilling();
    }

    /**
     * Builds the public key from fixed pieces plus the parts returned by TrialManager and FLVars,
     * creates the IabHelper and binds the service. Setup finishes asynchronously in SetupCallback,
     * or at once with a failure result when no service can handle the bind intent. Any exception
     * is logged, and iabHelper is left as far as it got, so it is null if key building threw.
     */
    private void setUpBilling(){
        try{
            String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnqxBN7lj5M8Oyzkt8FzRkZBsRP4VXgY3v0T9Hvnwna9vRqBvY8"
                    + TrialManager.getEncodedKey() + "aODluDKgBNQlsxBVI0+xVSlkWomuPK48PtJW/MYZYEX76OdHHpM6PRmjNP6XjYz8mILid4fp9RJWO"
                    + "BjGZ5/Nt4nB0lequd" + FLVars.getLastPartOfPublicKey(appContext); // compose final key

            // Create the IAB helper and bind to the billing service; the inventory is queried once setup finishes
            iabHelper = new IabHelper(appContext, base64EncodedPublicKey);
            iabHelper.checkNotDisposed();
            iabHelper.debugLog = false;

            IabHelper helper = iabHelper;
            SetupListener setupListener = new SetupCallback(this);
            helper.checkNotDisposed();
            if (helper.setupDone){
                throw new IllegalStateException("IAB helper is already set up.");
            }
            helper.logDebug();
            helper.serviceConnection = new BillingServiceConnection(helper, setupListener);
            // setPackage pins the bind intent to the Play Store package, so only a service from
            // that package can match it.
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // An empty list from queryIntentServices means no billing service is installed. In
            // that case the setup listener gets a failure result directly instead of a bind.
            if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()){
                helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupListener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            }
        } catch (Exception e){
            new StringBuilder("setUpAndCheckInventory problem: ").append(e.getMessage());
            EventTracker.logException(e);
        }
    }

    // Handle purchasing stuff here
    public final void launchPurchaseFlow(){
        // Starts the purchase of the single in-app item "fleksy". Each handled failure calls
        // flagEndAsync, closing the flagStartAsync above, before it reports to purchaseListener.
        // Any other exception, such as a call made before setup has finished, is caught at the
        // bottom and dropped.
        try{
            // Launch the purchase UI flow.
            // We will be notified of completion via purchaseListener.
            IabHelper helper = this.iabHelper;
            Activity act = this.activity;
            PurchaseListener listener = this.purchaseListener;
            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            helper.flagStartAsync("launchPurchaseFlow");

            if ("inapp".equals("subs") && !helper.subscriptionsSupported){
                IabResult result = new IabResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                if (listener != null) listener.onPurchaseResult(result, null);
            } else {
                try{
                    new StringBuilder("Constructing buy intent for ").append("fleksy").append(", item type: ")
                            .append("inapp");
                    helper.logDebug();
                    Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), "fleksy",
                            "inapp", developerPayload);
                    int response = helper.getResponseCodeFromBundle(buyIntentBundle);
                    if (response != 0){
                        helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
                        helper.flagEndAsync();
                        IabResult result = new IabResult(response, "Unable to buy item");
                        if (listener != null) listener.onPurchaseResult(result, null);
                    } else {
                        PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                        new StringBuilder("Launching buy intent for ").append("fleksy").append(". Request code: 123456");
                        helper.logDebug();
                        // These values are stored before the intent starts, so the helper already
                        // holds request code 123456 and the listener when handleActivityResult
                        // later receives the result.
                        helper.requestCode = 123456;
                        helper.purchaseListener = listener;
                        helper.purchasingItemType = "inapp";
                        act.startIntentSenderForResult(pendingIntent.getIntentSender(), 123456, new Intent(),
                                0, 0, 0);
                    }
                } catch (IntentSender.SendIntentException e){
                    helper.logError("SendIntentException while launching purchase flow for sku " + "fleksy");
                    e.printStackTrace();
                    helper.flagEndAsync();
                    IabResult result = new IabResult(-1004, "Failed to send intent.");
                    if (listener != null) listener.onPurchaseResult(result, null);
                } catch (RemoteException e){
                    helper.logError("RemoteException while launching purchase flow for sku " + "fleksy");
                    e.printStackTrace();
                    helper.flagEndAsync();
                    IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
                    if (listener != null) listener.onPurchaseResult(result, null);
                }
            }
        } catch (Exception e){
            new StringBuilder("WOooOOW, problem starting a purchase: ").append(e.getMessage());
        }
    }

    // If IabHelper is used within an activity, pass the activity result into it
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        // Works only while iabHelper is set, which holds until dispose is called.
        return iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    //region:Helper functions
    /**
     * Verifies the developer payload of a purchase.
     */
    static boolean verifyPayload(Purchase p){
        // Compares against a copy of the developerPayload literal, so the two must change
        // together. Being static, it can be called by both callbacks without an instance.
        return "1keE8aB7b4758IA30K5793q1".equals(p.developerPayload);
    }

    /**
     * Unbinds the billing service. The IabHelper cannot be reused after it has been disposed of.
     */
    public final void dispose(){
        // Unbinds only when both a connection and a connected service exist, and an
        // IllegalArgumentException from unbindService is logged instead of thrown. The helper is
        // cleared and marked disposed whether or not it unbound, and a second call only reassigns
        // null.
        if (iabHelper != null){
            IabHelper helper = iabHelper;
            helper.logDebug();
            helper.setupDone = false;
            if (helper.serviceConnection != null && helper.service != null){
                helper.logDebug();
                if (helper.context != null){
                    try{
                        helper.context.unbindService(helper.serviceConnection);
                    } catch (IllegalArgumentException e){
                        EventTracker.logException(e);
                    }
                }
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
        }
        iabHelper = null;
    }
    //endregion
}
