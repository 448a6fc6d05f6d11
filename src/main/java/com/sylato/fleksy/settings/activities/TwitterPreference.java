/*
 * Defines a settings row for Twitter. Selecting it passes the PersonalizeActivity and a new
 * TwitterLoginCallback to the activity's twitterAuthClient through its a method.
 */
package com.sylato.fleksy.settings.activities;

import android.app.Activity;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.dialog.SettingRowView;

final class TwitterPreference extends SettingRowView {
    /**
     * Package-visible so TwitterLoginCallback can reach the activity to start its service.
     */
    final PersonalizeActivity personalizeActivity;

    TwitterPreference(PersonalizeActivity personalizeActivity, Activity activity, int i, int i2, int i3, boolean z, boolean z2, int i4, int i5) {
        super(activity, R.string.twitter_preference_title, R.string.personalization_prefs_twitter_key, true, true, R.color.blue_personalization2, R.string.icon_settings_twitter);
        this.personalizeActivity = personalizeActivity;
    }

    @Override
    public final void onSelected() {
        this.personalizeActivity.twitterAuthClient.a(this.personalizeActivity, new TwitterLoginCallback(this));
    }
}
