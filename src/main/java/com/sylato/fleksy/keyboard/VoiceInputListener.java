/*
 * Each call to a() is forwarded to the owner's onVoiceInputStatusChanged.
 */
package com.sylato.fleksy.keyboard;

import com.google.android.voiceime.r;

final class VoiceInputListener implements r {
    private Fleksy owner;

    VoiceInputListener(Fleksy fleksy) {
        this.owner = fleksy;
    }

    @Override
    public final void a() {
        owner.onVoiceInputStatusChanged();
    }
}
