package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.t;

/**
 * Stand-in for Twitter Kit's sign-in client (Twitter Kit is not served): authorize signs in at
 * once with a local session and reports success.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = new TwitterSession("local");
        t.a().d().set(session);
        callback.success(new Result<>(session));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
