package com.sylato.fleksy.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class EmojiLists {

    private static final Set<String> SKIPPED = new HashSet<>(Arrays.asList(
            "\uD83D\uDE00", "\uD83D\uDE17", "\uD83D\uDE19", "\uD83D\uDE1B", "\uD83D\uDE1F", "\uD83D\uDE26",
            "\uD83D\uDE27", "\uD83D\uDE2C", "\uD83D\uDE2E", "\uD83D\uDE2F", "\uD83D\uDE34", "\uD83D\uDE36"));

    /**
     * Emoji that devices below API 19 cannot draw.
     */
    public static Set<String> skippedEmojis() {
        return SKIPPED;
    }
}
