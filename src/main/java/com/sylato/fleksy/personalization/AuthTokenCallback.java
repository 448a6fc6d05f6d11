/*
 * Receives the AccountManager reply on the fetch path used when Play Services is unavailable, and
 * either launches the intent the reply asks for or stores the token in the fetcher's shared
 * authToken and reports it.
 */
package com.sylato.fleksy.personalization;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

final class AuthTokenCallback implements AccountManagerCallback<Bundle> {
  private Activity activity;
  private Bundle options;
  private AuthTokenFetcher owner;

  public AuthTokenCallback(AuthTokenFetcher inOwner, Activity inActivity, Bundle inOptions) {
    this.owner = inOwner;
    this.activity = inActivity;
    this.options = inOptions;
  }

  @Override
  public final void run(AccountManagerFuture<Bundle> result) {
    try {
      Bundle bundle = result.getResult();
      // The keys "intent" and "authtoken" are the values of AccountManager.KEY_INTENT and
      // KEY_AUTHTOKEN. The intent is present when the user still has to approve access, and its
      // request code is the same one AuthTokenTask uses.
      Intent intent = (Intent) bundle.get("intent");
      if (intent != null) {
        this.activity.startActivityForResult(intent, 24690);
      } else {
        this.owner.authToken = bundle.getString("authtoken");
        this.owner.onTokenReceived(owner.authToken);
      }
    } catch (OperationCanceledException | AuthenticatorException | IOException exception) {
      this.owner.onAuthError();
    }
  }
}
