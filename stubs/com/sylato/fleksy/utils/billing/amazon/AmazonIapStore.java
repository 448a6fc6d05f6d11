package com.sylato.fleksy.utils.billing.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sylato.fleksy.utils.billing.AuthProvider;
import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.AuthSession;
import com.sylato.fleksy.utils.billing.iab.PaymentResult;

import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing backend (the Amazon store cannot be had here). Its
 * setup answers "billing unavailable", so inventory comes from the cloud only and a paid
 * purchase fails at setup.
 */
public final class AmazonIapStore extends AuthProvider {

    public AmazonIapStore(Context context) {
        super(context);
    }

    @Override
    public void onError(AuthCallbacks.AuthError listener) {
        this.loggedIn = false;
        listener.onSetupFinished(new PaymentResult(3, "Billing service unavailable"));
    }

    @Override
    public void onScopes(AuthCallbacks.AuthScopes listener, Set<String> skus) {
        listener.onScopes(new PaymentResult(3, "Billing service unavailable"), null);
    }

    @Override
    public void onResponse(AuthCallbacks.AuthResponse listener, AuthSession cloudSession) {
        listener.onResponse(new PaymentResult(3, "Billing service unavailable"), cloudSession);
    }

    @Override
    public void login(Activity activity, String sku, int requestCode, AuthCallbacks.AuthListener listener, String payload) {
        listener.onPurchase(new PaymentResult(3, "Billing service unavailable"), null);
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
