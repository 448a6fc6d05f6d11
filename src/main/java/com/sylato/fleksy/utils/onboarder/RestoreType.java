package com.sylato.fleksy.utils.onboarder;

/**
 * What one onboarding broadcast carries. OnBoardReceiver sends the number less one.
 */
enum RestoreType {
    ACHIEVEMENTS(1),
    PREFERENCES(2),
    EXPERIENCE(3),
    WORDS(4);

    private final int number;

    RestoreType(int number) {
        this.number = number;
    }

    static int[] getOrdinals() {
        RestoreType[] types = values();
        int[] ordinals = new int[types.length];
        for (int i = 0; i < types.length; i++) {
            ordinals[i] = types[i].number;
        }
        return ordinals;
    }
}
