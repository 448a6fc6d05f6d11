package com.google.android.voiceime;

/**
 * Stand-in for the voice IME trigger library's status listener (obfuscated, not served): told when
 * voice input changes state.
 */
public interface r {
    void a();
}
