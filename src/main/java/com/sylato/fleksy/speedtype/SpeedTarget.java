package com.sylato.fleksy.speedtype;

/**
 * A medal tier: the time (seconds) to beat and its medal image. Tiers are chained from the
 * fastest to the slowest through next.
 */
final class SpeedTarget {
    final SpeedChallengeActivity activity;
    final String imageName;
    final double value;
    SpeedTarget next;

    SpeedTarget(SpeedChallengeActivity activity, String imageName, double value) {
        this.activity = activity;
        this.imageName = imageName;
        this.value = value;
    }

    /**
     * The favicon file of this tier's medal: the large one for the result, the small one for
     * the play icon.
     */
    String imageFileName(boolean large) {
        return imageName + (large ? "_big.png" : ".png");
    }
}
