/*
 * Callback that TwitterPreference hands to the Twitter client. One overload of a starts
 * TwitterIntentService from the PersonalizeActivity, and the other calls b on a_2.b().
 */
package com.sylato.fleksy.settings.activities;

import android.content.Intent;

import com.sylato.fleksy.personalization.sources.TwitterIntentService;
import com.twitter.sdk.android.a_2;
import com.twitter.sdk.android.core.f;
import com.twitter.sdk.android.core.m;
import com.twitter.sdk.android.core.v;
import com.twitter.sdk.android.core.y;

final class TwitterLoginCallback extends f<y> {
    private TwitterPreference preference;

    TwitterLoginCallback(TwitterPreference twitterPreference) {
        super();
        this.preference = twitterPreference;
    }

    @Override
    public final void a(m<y> mVar) {
        // personalizeActivity serves both as the Context that starts the service and as the
        // Intent's package context.
        this.preference.personalizeActivity.startService(new Intent(this.preference.personalizeActivity, TwitterIntentService.class));
    }

    @Override
    public final void a(v vVar) {
        a_2.b().b();
    }
}
