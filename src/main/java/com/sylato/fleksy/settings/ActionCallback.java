package com.sylato.fleksy.settings;

/**
 * Something to run once an action has finished.
 */
public interface ActionCallback {
    void invoke();
}
