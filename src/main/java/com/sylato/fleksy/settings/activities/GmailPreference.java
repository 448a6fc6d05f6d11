/*
 * Defines a settings row for Gmail that asks the PersonalizeActivity to sync accounts when it is
 * selected.
 */
package com.sylato.fleksy.settings.activities;

import android.app.Activity;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.dialog.SettingRowView;

final class GmailPreference extends SettingRowView {
    private PersonalizeActivity personalizeActivity;

    GmailPreference(PersonalizeActivity personalizeActivity, Activity activity, int i, int i2, int i3, boolean z, boolean z2, int i4, int i5) {
        // Matches the Facebook and Twitter rows except that the second boolean flag is false.
        super(activity, R.string.gmail_preference_title, R.string.personalization_prefs_gmail_key, true, false, R.color.red_personalization, R.string.icon_personalization_gmail);
        this.personalizeActivity = personalizeActivity;
    }

    @Override
    public final void onSelected() {
        this.personalizeActivity.syncAccounts();
    }
}
