/*
 * Runs on the UI thread after a failed token request and rebuilds the personalization activity's
 * option rows.
 */
package com.sylato.fleksy.settings.activities;

final class RefreshRunnable implements Runnable {

	private GmailAuthCallback owner;

	RefreshRunnable(GmailAuthCallback pOwner) {
		this.owner = pOwner;
	}


	@Override
	public final void run() {
		this.owner.activity.rebuildOptions();
	}
}
