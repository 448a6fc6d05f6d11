/*
 * Four capitalization mode constants; reordering them changes each constant's ordinal.
 */
package com.sylato.fleksy.api;

public enum CapitalizationMode {
    FLCapitalizationMode_CAP_SENTENCES,
    FLCapitalizationMode_CAP_WORDS,
    FLCapitalizationMode_CAP_ALL,
    FLCapitalizationMode_CAP_OFF
}
