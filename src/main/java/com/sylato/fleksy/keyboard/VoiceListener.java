/*
 * Forwards its single callback, a(), to the keyboard's onVoiceTriggerChanged.
 */
package com.sylato.fleksy.keyboard;

import com.google.android.voiceime.r;

final class VoiceListener implements r {
	final Fleksy keyboard;

	VoiceListener(Fleksy fleksy) {
		keyboard = fleksy;
	}

	@Override
	public final void a() {
		keyboard.onVoiceTriggerChanged();
	}
}
