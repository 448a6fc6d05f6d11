/*
 * Two dictionary change event constants; reordering them changes their ordinal values.
 */
package com.sylato.fleksy.api;

public enum DictionaryChangeEvent {
    FLDictionaryChangeEvent_ADD,
    FLDictionaryChangeEvent_REMOVE
}
