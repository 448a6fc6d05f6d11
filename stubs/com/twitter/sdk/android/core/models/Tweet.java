package com.twitter.sdk.android.core.models;

/**
 * Stand-in for Twitter Kit's tweet model (Twitter Kit is not served): its text.
 */
public class Tweet {
    public final String text;

    public Tweet(String text) {
        this.text = text;
    }
}
