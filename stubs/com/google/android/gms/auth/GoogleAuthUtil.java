package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Google Play services sign-in (not served): hands out a local token for the account.
 * The token is the account name, so the local STS replacement names the same user for it.
 */
public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("No account");
        }
        return accountName;
    }

    public static String getTokenWithNotification(Context context, String accountName, String scope, Bundle extras) throws IOException, GoogleAuthException {
        return getToken(context, accountName, scope);
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
