package com.sylato.fleksy.auth;

public final class KeyValueParser {
    // Returns the first quoted value after the key, or null if the key is absent.
    public static String extractValue(String text, String key) {
        String value = null;
        if (text.indexOf(key) != -1) {
            // Plain substring search that takes the text between the first two quotes after the
            // first match of key. Text must not be null.
            int indexOf = text.indexOf("\"", text.indexOf(key));
            value = text.substring(indexOf + 1, text.indexOf("\"", indexOf + 1));
        }
        return value;
    }
}
