package com.sylato.fleksy.utils.onboarder;

/**
 * Maps a restore type's number, less one, to the case OnBoardListener handles it in.
 */
final class RestoreTypeMap {
    static final int[] values = {1, 2, 3, 4};
}
