package com.sylato.fleksy.session;

/**
 * State of the speed game shared with the keyboard: the keys pressed in the current round, and
 * whether the game should ignore the field's text changes for now.
 */
public final class GameSession {
    public static int keyCount = 0;
    public static boolean ignoreTextChanges = false;
}
