/*
 * Three correction mode constants; reordering them changes each constant's ordinal.
 */
package com.sylato.fleksy.api;

public enum CorrectionMode {
    FLCorrectionMode_URL,
    FLCorrectionMode_ALWAYS,
    FLCorrectionMode_OFF
}
