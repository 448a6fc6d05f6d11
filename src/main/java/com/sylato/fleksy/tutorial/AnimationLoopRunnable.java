package com.sylato.fleksy.tutorial;

/**
 * Plays the "Tap to Begin" pulse again and again until the handler's callbacks are removed.
 */
final class AnimationLoopRunnable implements Runnable {
    private final TutorialActivity activity;

    AnimationLoopRunnable(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.tapPromptAnimator.start();
        activity.handler.postDelayed(this, 2000);
    }
}
