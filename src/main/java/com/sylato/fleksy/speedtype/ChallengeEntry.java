package com.sylato.fleksy.speedtype;

/**
 * A challenge word paired with whether a space follows it. Both fields stay mutable.
 */
final class ChallengeEntry {
    String name;
    final SpeedChallengeActivity activity;
    boolean spaceAfter;

    public ChallengeEntry(SpeedChallengeActivity speedChallengeActivity, String str, boolean z) {
        this.activity = speedChallengeActivity;
        this.name = str;
        this.spaceAfter = z;
    }
}
