/*
 * Four dictionary change outcome constants; reordering them changes their ordinal values.
 */
package com.sylato.fleksy.api;

public enum DictionaryChangeResult {
    FLDictionaryChangeResult_SUCCESS,
    FLDictionaryChangeResult_EXISTS,
    FLDictionaryChangeResult_NOT_FOUND,
    FLDictionaryChangeResult_ERROR
}
