package com.sylato.fleksy.keyboard;

import com.sylato.fleksy.api.LoadCallback;

final class StartupCallback extends LoadCallback {
	final Fleksy keyboard;

	// Whether onLoaded() notifies the language listener
	private final boolean shouldNotify;

	StartupCallback(Fleksy fleksy, boolean shouldNotify) {
		keyboard = fleksy;
		this.shouldNotify = shouldNotify;
	}

	/**
	 * Loads the user words and, if requested, notifies the language listener.
	 */
	@Override
	public final void onLoaded() {
		// User words load for Fleksy.instance, not the keyboard field. The listener is notified
		// only when it is set and shouldNotify is true.
		UserWordList.getUserWords(Fleksy.instance);
		if (Fleksy.languageListener != null && shouldNotify) Fleksy.languageListener.onLanguageLoaded(keyboard.currentLanguage);
	}
}
