/*
 * Six keyboard identifier constants; reordering them changes each constant's ordinal.
 */
package com.sylato.fleksy.api;

public enum KeyboardId {
    FLKeyboardID_QWERTY_LOWER,
    FLKeyboardID_QWERTY_UPPER,
    FLKeyboardID_NUMBERS,
    FLKeyboardID_SYMBOLS,
    FLKeyboardID_QWERTY_AC_OFF,
    FLKeyboardID_EMOJIS
}
