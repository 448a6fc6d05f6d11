package com.sylato.fleksy.utils.billing.iab;

import android.app.Activity;
import android.content.Intent;

import com.sylato.fleksy.utils.billing.AuthProvider;
import com.sylato.fleksy.utils.billing.InventoryManager;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play in-app billing backend (the Play billing service cannot be had
 * here). It answers "not purchased": setup succeeds, every asked item is listed with a price and its title,
 * nothing is owned beyond what the cloud session brings, and a purchase flow ends unbought.
 * Only a test's own call to setPurchase makes an item bought.
 */
public class AuthCallbacks extends AuthProvider {

    public interface AuthError {
        void onSetupFinished(PaymentResult result);
    }

    public interface AuthResponse {
        void onResponse(PaymentResult result, AuthSession session);
    }

    public interface AuthListener {
        void onPurchase(PaymentResult result, PurchaseRecord record);
    }

    public interface AuthScopes {
        void onScopes(PaymentResult result, AuthSession session);
    }

    // sku -> developer payload of the purchase (null: the payload the purchase flow sends)
    private static final Map<String, String> purchases = new LinkedHashMap<>();

    /** For tests only: the store then reports sku as bought. */
    public static void setPurchase(String sku, String developerPayload) {
        purchases.put(sku, developerPayload);
    }

    public static void clearPurchases() {
        purchases.clear();
    }

    public AuthCallbacks(Activity activity, String publicKey) {
        super(activity, publicKey);
    }

    @Override
    public void onError(AuthError listener) {
        this.loggedIn = true;
        listener.onSetupFinished(new PaymentResult(0, "Setup successful."));
    }

    @Override
    public void onScopes(AuthScopes listener, Set<String> skus) {
        InventoryManager store = InventoryManager.getInstance(appContext);
        AuthSession items = new AuthSession();
        for (String sku : skus) {
            items.addItem(new ItemRecord(sku, 0.99d, "$0.99", "USD", store.getItemName(sku), "inapp"));
        }
        listener.onScopes(new PaymentResult(0, "Inventory INFO check successful."), items);
    }

    @Override
    public void onResponse(AuthResponse listener, AuthSession cloudSession) {
        AuthSession inventory = new AuthSession();
        for (Map.Entry<String, String> purchase : purchases.entrySet()) {
            inventory.addRecord(new PurchaseRecord(purchase.getKey(), "order." + purchase.getKey(), new Date(), false,
                    purchase.getValue()));
        }
        if (cloudSession != null) {
            inventory.addRecords(cloudSession.getRecords());
        }
        listener.onResponse(new PaymentResult(0, "Inventory check successful."), inventory);
    }

    @Override
    public void login(Activity activity, String sku, int requestCode, AuthListener listener, String developerPayload) {
        if (!purchases.containsKey(sku)) {
            listener.onPurchase(new PaymentResult(-1005, "User cancelled."), null);
            return;
        }
        String payload = purchases.get(sku) != null ? purchases.get(sku) : developerPayload;
        listener.onPurchase(new PaymentResult(0, "Purchase successful."),
                new PurchaseRecord(sku, "order." + sku, new Date(), false, payload));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void logout() {
        this.loggedIn = false;
    }
}
