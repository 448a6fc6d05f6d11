/*
 * Contract for reporting key presses and releases, and the current key.
 */
package com.sylato.fleksy.animation;

import com.sylato.fleksy.utils.KeyType;

public interface KeyHandler {
    boolean onKeyPressed(KeyType key);

    boolean onKeyReleased(KeyType key);

    KeyType getCurrentKey();
}
