/*
 * Handles the outcome of a token request for a mail account. On success, onTokenReceived starts
 * GmailIntentService with the account email and token as extras. On failure, onAuthError stores a
 * failure summary under the Gmail preference key and posts a RefreshRunnable so the activity
 * rebuilds its rows. The activity field is package-visible so RefreshRunnable can reach it.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.AuthTokenFetcher;
import com.sylato.fleksy.personalization.cloud.CloudUtils;
import com.sylato.fleksy.personalization.sources.gmail.GmailIntentService;

final class GmailAuthCallback extends AuthTokenFetcher {

	final PersonalizeActivity activity;

	GmailAuthCallback(PersonalizeActivity personalizeActivity, String accountEmail) {
		super(accountEmail);
		activity = personalizeActivity;
	}


	@Override
	public final void onTokenReceived(String token) {
		Intent launchIntent = new Intent(this.activity.context, GmailIntentService.class);
		// The username extra is read again through CloudUtils rather than from the accountEmail
		// given to the constructor.
		launchIntent.putExtra("usernameKey", CloudUtils.getAccountEmail(this.activity.context));
		launchIntent.putExtra("gmailTokenKey", token);
		this.activity.context.startService(launchIntent);
	}


	@Override
	public final void onAuthError() {

		String setting = activity.getResources().getString(R.string.preference_failed_summary);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.context);
		// apply() updates the in-memory preferences at once, so the rebuild posted next already
		// sees the failure summary.
		prefs.edit().putString(activity.getResources().getString(R.string.personalization_prefs_gmail_key), setting).apply();

		// Rebuilding the option rows touches views, so it is posted to the UI thread in case this
		// callback runs elsewhere.
		this.activity.runOnUiThread(new RefreshRunnable(this));
	}

}
