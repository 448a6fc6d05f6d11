package com.google.android.gms.auth;

/**
 * Stand-in for Google Play services' sign-in error (not served).
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
