package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in user session (Twitter Kit is not served).
 */
public class TwitterSession {
    private final String userName;

    public TwitterSession(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }
}
