/*
 * Defines a settings row with Facebook resources whose selection starts FacebookLogin for the
 * owning PersonalizeActivity.
 */
package com.sylato.fleksy.settings.activities;

import android.app.Activity;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.dialog.SettingRowView;
import com.sylato.fleksy.personalization.sources.facebook.FacebookLogin;

final class FacebookPreference extends SettingRowView {
    private PersonalizeActivity personalizeActivity;

    FacebookPreference(PersonalizeActivity personalizeActivity, Activity activity, int i, int i2, int i3, boolean z, boolean z2, int i4, int i5) {
        // Only activity is passed on; the title, key, color and icon come from fixed resources,
        // and both boolean flags are true.
        super(activity, R.string.facebook_preference_title, R.string.personalization_prefs_facebook_key, true, true, R.color.blue_personalization1, R.string.icon_personalization_facebook);
        this.personalizeActivity = personalizeActivity;
    }

    @Override
    public final void onSelected() {
        FacebookLogin.login(this.personalizeActivity);
    }
}
