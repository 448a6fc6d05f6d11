package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's asynchronous callback (Twitter Kit is not served).
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
