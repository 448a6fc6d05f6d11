package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's core kit (obfuscated name t; Twitter sign-in is not served).
 */
public class t {

    private final TwitterAuthConfig authConfig;

    public t(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
