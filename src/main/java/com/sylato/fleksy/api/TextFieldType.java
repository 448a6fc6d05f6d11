/*
 * Five text field type constants; reordering them changes each constant's ordinal.
 */
package com.sylato.fleksy.api;

public enum TextFieldType {
    FLTextFieldType_REGULAR_TEXT,
    FLTextFieldType_PASSWORD,
    FLTextFieldType_URL,
    FLTextFieldType_NO_SUGGESTIONS,
    FLTextFieldType_USER_AC_OFF
}
