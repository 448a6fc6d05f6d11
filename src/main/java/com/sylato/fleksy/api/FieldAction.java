/*
 * Seven field action constants; reordering them changes each constant's ordinal value.
 */
package com.sylato.fleksy.api;

public enum FieldAction {
    FLFieldAction_SEARCH,
    FLFieldAction_GO,
    FLFieldAction_NEXT,
    FLFieldAction_SEND,
    FLFieldAction_NEW_LINE,
    FLFieldAction_DONE,
    FLFieldAction_EMOTICON
}
