/*
 * Runs GoogleAuthUtil.getToken off the main thread for AuthTokenFetcher. It stores and reports the
 * token, launches the recovery intent when the user must grant access, or calls onAuthError on any
 * other failure.
 */
package com.sylato.fleksy.personalization;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

final class AuthTokenTask extends AsyncTask<String, Object, Void> {
  private AuthTokenFetcher owner;
  private Activity activity;
  private String authTokenType;
  private Bundle options;

  AuthTokenTask(AuthTokenFetcher inOwner, Activity inActivity, String inAuthTokenType, Bundle inOptions) {
    this.owner = inOwner;
    this.activity = inActivity;
    this.authTokenType = inAuthTokenType;
    this.options = inOptions;
  }

  @Override
  protected final Void doInBackground(String... params) {
    try {
      // params[0] is the account name passed to execute; getToken blocks on the network, so it
      // must stay in doInBackground.
      owner.authToken = GoogleAuthUtil.getToken(activity, params[0], authTokenType);
      owner.onTokenReceived(owner.authToken);
    } catch (UserRecoverableAuthException recoverException) {
      activity.startActivityForResult(recoverException.getIntent(), 24690);
    } catch (IOException | GoogleAuthException exception) {
      owner.onAuthError();
    }
    return null;
  }
}
