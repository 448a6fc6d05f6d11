/*
 * Nine message type constants covering debug, error, event, backspace, upload and spacebar states;
 * reordering them changes their ordinals.
 */
package com.sylato.fleksy.api;

public enum MessageType {
    FLMessageType_DEBUG,
    FLMessageType_NO_NEXT_SUGGESTION,
    FLMessageType_NO_PREVIOUS_SUGGESTION,
    FLMessageType_EVENT,
    FLMessageType_ERROR,
    FLMessageType_BACKSPACE,
    FLMessageType_UPLOAD_DATA_FILE,
    FLMessageType_SPACEBAR_STATE_PUNCTUATION,
    FLMessageType_SPACEBAR_STATE_CLEAR
}
