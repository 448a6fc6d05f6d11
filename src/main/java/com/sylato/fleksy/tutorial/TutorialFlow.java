package com.sylato.fleksy.tutorial;

import com.sylato.fleksy.utils.TutorialCallbacks;

/**
 * The legacy tutorial's steps: the "Tap to Begin" prompt pulses until the first touch; the touch
 * moves on to the award page, which may then be shared.
 */
final class TutorialFlow extends TutorialCallbacks {
    private final TutorialActivity activity;
    private boolean begun = false;

    TutorialFlow(TutorialActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onWindowFocused() {
        if (!begun) {
            TutorialActivity.startTapPromptLoop(activity);
        }
    }

    @Override
    public void onScreenTouched() {
        if (begun) {
            return;
        }
        begun = true;
        activity.handler.removeCallbacks(activity.tapRunnable);
        activity.tapPromptAnimator.cancel();
        activity.tapPrompt.setAlpha(0f);
        activity.animateTransition("&emsp;&emsp;" + activity.pronoun + " " + activity.verb + " <b><font color='#34A0C2'>"
                + activity.complement + "</font></b>!", "You earned your first award. Share it with your friends.", 0);
        activity.slideAnimator.start();
        canShare = true;
        activity.pageContainer.showShareBar();
    }
}
