/*
 * Four punctuation spacing constants; reordering them changes each constant's ordinal value.
 */
package com.sylato.fleksy.api;

public enum PunctuationSpaceMode {
    FLPunctuationSpaceMode_DEFAULT,
    FLPunctuationSpaceMode_DEL_PRECEEDING_SPACE,
    FLPunctuationSpaceMode_ADD_SPACE_AFTER,
    FLPunctuationSpaceMode_DEL_AND_ADD_SPACE
}
