package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' "user was notified" sign-in error (not served).
 */
public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
