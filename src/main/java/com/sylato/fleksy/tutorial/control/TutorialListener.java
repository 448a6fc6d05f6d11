/*
 * Callbacks for driving a tutorial: advancing steps, showing text with or without a tag, toggling
 * waiting, checking sequences, resetting, finishing and querying state.
 */
package com.sylato.fleksy.tutorial.control;

public interface TutorialListener {
    void advance();

    void showText(String text);

    void showTextWithTag(String text, String tag);

    void setWaiting(boolean waiting);

    boolean checkSequence(Integer step, int opportunity);

    void reset();

    boolean isDone();

    boolean isActive();

    void finish();

    boolean isPaused();

}
