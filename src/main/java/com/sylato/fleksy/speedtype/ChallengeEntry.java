package com.sylato.fleksy.speedtype;

/**
 * A challenge name paired with whether it is enabled. Both fields stay mutable.
 */
final class ChallengeEntry {
    String name;
    final SpeedChallengeActivity activity;
    boolean enabled;

    public ChallengeEntry(SpeedChallengeActivity speedChallengeActivity, String str, boolean z) {
        this.activity = speedChallengeActivity;
        this.name = str;
        this.enabled = z;
    }
}
