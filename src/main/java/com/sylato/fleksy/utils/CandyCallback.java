package com.sylato.fleksy.utils;

/**
 * The tutorial's demonstration on the keyboard: the animated dots ("candies") that show each
 * gesture, and the simulated typing and suggestions.
 */
public interface CandyCallback {
    void startTutorial(boolean pausedOnTip);

    void showCandies(String[] inputs, String[] targets, Integer skipAnim, boolean pausePrompt);

    void setSuggestionsShown(boolean buildCandies);

    void showWords(String... words);

    void showFirstCandy(int step);

    void showExtensionRow();

    void animateCandy(Integer action);

    String nextCandy(boolean advance);

    void refreshCandy();

    boolean isReversed();

    String currentCandy();

    void stopAll();

    void resetCandies();

    void cancelPending();

    void slideFromLeft();

    void slideFromRight();

    void slideOutUp();

    void slideOutDown();

    void slideInUp();

    void slideUpAndDown();

    void slideDownAndUp();

    void slideInward();

    void requestNext();
}
