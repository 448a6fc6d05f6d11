/*
 * Obtains an OAuth token for a Google account by one of two paths and hands the result to the
 * subclass hooks. With Play Services present, an AuthTokenTask asks GoogleAuthUtil on a background
 * thread; otherwise the account is looked up in AccountManager and an AuthTokenCallback handles
 * the reply. Both helpers write the package-private authToken before calling onTokenReceived, or
 * else call onAuthError. invalidateToken then clears the last received token through the same
 * backend choice.
 */
package com.sylato.fleksy.personalization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public abstract class AuthTokenFetcher {
  /**
   * Written by AuthTokenTask and AuthTokenCallback, not by this class after construction;
   * invalidateToken reads it.
   */
  String authToken;
  private String authTokenType;

  public AuthTokenFetcher(String inScopes) {
    authTokenType = inScopes;
    authToken = "";
  }

  public final void fetchToken(Activity inActivity, String accountName, Bundle options) {
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(inActivity) == ConnectionResult.SUCCESS) {
      AuthTokenFetcher.class.getName();
      new AuthTokenTask(this, inActivity, this.authTokenType, null).execute(accountName);
      return;
    }
    AuthTokenFetcher.class.getName();
    Account account = null;
    // The account name is matched case-insensitively and the last match wins. If no account
    // matches, onAuthError is called.
    for (Account inAccount : AccountManager.get(inActivity).getAccountsByType("com.google")) {
      if (inAccount.name.equalsIgnoreCase(accountName)) {
        account = inAccount;
      }
    }
    if (account != null) {
      // A null handler makes AccountManager run the callback on the main thread. With
      // notifyAuthFailure false, a needed consent comes back as an intent in the result bundle
      // instead of a notification.
      AccountManager.get(inActivity).getAuthToken(account, this.authTokenType, null, false,
          new AuthTokenCallback(this, inActivity, null), null);
    } else {
      onAuthError();
    }
  }
  
  public final void invalidateToken(Context context) {
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
      try {
        GoogleAuthUtil.clearToken(context, this.authToken);
      } catch (GoogleAuthException | IOException ignored) {
      }
    } else {
      AccountManager.get(context).invalidateAuthToken("com.google", this.authToken);
    }
  }

  /**
   * On the Play Services path this is called from the AsyncTask's background thread, so
   * implementations that touch views must switch threads themselves.
   */
  public abstract void onAuthError();
  public abstract void onTokenReceived(String str);
}
