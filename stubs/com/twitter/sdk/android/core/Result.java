package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's callback result holder (Twitter Kit is not served).
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
