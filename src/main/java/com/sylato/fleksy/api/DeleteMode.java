/*
 * Two delete mode constants; reordering them changes each constant's ordinal.
 */
package com.sylato.fleksy.api;

public enum DeleteMode {
    FLDeleteMode_VARIABLE,
    FLDeleteMode_WHOLE_WORD
}
