package com.sylato.fleksy.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sylato.fleksy.utils.billing.iab.AuthCallbacks;
import com.sylato.fleksy.utils.billing.iab.AuthSession;

import java.util.Set;

/**
 * Used to abstract the interactions with Auth providers.
 */
public abstract class AuthProvider {

    /**
     * The application context is held so the provider does not keep an Activity alive.
     */
    protected Context appContext;
    protected String appId = null;
    protected Class<?> providerClass;
    protected AuthSession session;

    protected boolean loggedIn;

    public AuthProvider(Context context) {
        // This holds the concrete subclass, not AuthProvider itself.
        providerClass = this.getClass();
        this.appContext = context.getApplicationContext();
        // The one-argument constructor leaves appId empty. The two-argument one then overwrites it
        // with the value given, which may be null.
        this.appId = "";
    }

    public AuthProvider(Context context, String appId) {
        this(context);
        this.appId = appId;
        // loggedIn also starts false under the one-argument constructor, since a boolean field
        // defaults to false.
        this.loggedIn = false;
    }

    /**
     * Triggers a login prompt.
     *
     * @param activity The current activity that the user is interacting with
     * @param callback The callback that should be triggered when the authentication succeeds/fails
     * @param requestCode The request code that identifies the request that generated this
     */
    public abstract void login(Activity activity, String scopes, int requestCode, AuthCallbacks.AuthListener callback,
                               String siteParams);

    /**
     * Handles the result returned from the login activity
     *
     * @param requestCode The request code that identifies the request that generated this
     * @param resultCode  Whether the result code indicates success or not
     * @param data        An intent containing the result
     * @return If this result was relevant to this login provider.
     */
    public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void logout();

    /**
     * The base class never sets loggedIn to true, so subclasses must update it for this to report
     * a session.
     */
    public boolean isLoggedIn() {return this.loggedIn;}

    public void requestToken(String url, AuthCallbacks.AuthListener listener) {
        // Default implementation, no-op
    }

    public void clear() {
        // Default implementation, no-op
    }

    public abstract void onError(AuthCallbacks.AuthError error);

    public abstract void onResponse(AuthCallbacks.AuthResponse response, AuthSession session);

    public abstract void onScopes(AuthCallbacks.AuthScopes scopes, Set<String> grantedDeclinedItems);
}
