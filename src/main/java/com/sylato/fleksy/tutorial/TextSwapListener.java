package com.sylato.fleksy.tutorial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.Html;

/**
 * Once the page has slid out, puts the next page's greeting and text in.
 */
final class TextSwapListener extends AnimatorListenerAdapter {
    private final TutorialActivity activity;
    private final String greeting;
    private final String body;

    TextSwapListener(TutorialActivity activity, String greeting, String body) {
        this.activity = activity;
        this.greeting = greeting;
        this.body = body;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.greetingView.setText(Html.fromHtml(greeting));
        activity.bodyView.setText(Html.fromHtml(body));
    }
}
