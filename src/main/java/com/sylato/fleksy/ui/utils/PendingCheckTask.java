/*
 * Runnable that, when run while the owner's primary pointer still has a stroke and at least one
 * pointer is down, sets the owner's waiting flag from shouldSkipSwipe.
 */
package com.sylato.fleksy.ui.utils;

import android.graphics.RectF;

final class PendingCheckTask implements Runnable {

    private RectF rect;
    private TouchGestureHandler owner;
    PendingCheckTask(TouchGestureHandler app, RectF rectF) {
        this.owner = app;
        this.rect = rectF;
    }

    @Override
    public final void run() {
        if (owner.getStroke(owner.primaryPointerId) != null && owner.activePointers > 0) {
            owner.waiting = owner.shouldSkipSwipe();
        }
    }
}
