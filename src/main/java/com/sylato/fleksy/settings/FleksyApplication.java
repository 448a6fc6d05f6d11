/*
 * Initializes the Twitter SDK through Fabric when the application starts, using the API key and
 * secret stored in string resources.
 */
package com.sylato.fleksy.settings;

import android.app.Application;

import com.sylato.fleksy.kb.R;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

public class FleksyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //Initialize Twitter SDK
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.twitter_sdk_api_key),
                getString(R.string.twitter_sdk_api_secret));
        Fabric.with(this, new Twitter(authConfig));
    }
}
