/*
 * Delays a key's pressed highlight until a short poll shows the touch is a tap rather than a
 * moving stroke. pressTouchId looks the key up through KeyboardController, cancels any pending
 * poll, and then either highlights the key at once or resets the counters and posts repeatTask on
 * the handler. releaseTouchId cancels the poll and applies the extended look. The poll reads the
 * active stroke from TouchHandler, so both objects share the touch state of the current pointer.
 */
package com.sylato.fleksy.extensionbar;

import android.os.Handler;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.GestureNode;
import com.sylato.fleksy.utils.MathUtils;

public final class KeyRepeater {
    // Polls the active pointer a few times before showing the pressed key
    private final Runnable repeatTask = new Runnable() {
        @Override
        public final void run() {
            // If there is no stroke, or the state is locked or has a direction, ticks rises by one
            // per run and the task reposts every 5 ms. On the sixth run it resets ticks to 0 and
            // stops.
            KeyRepeater.this.ticks = KeyRepeater.this.ticks + 1;
            GestureNode node = KeyRepeater.this.keyboardState.getStroke(KeyRepeater.this.keyboardState.getActivePointerId());
            if (!(node == null || KeyRepeater.this.keyboardState.isLocked() || KeyRepeater.this.keyboardState.hasDirection())) {
                // With a live stroke, the task adds the stroke's start-to-end distance and sets
                // ticks to 6, so this run is the last. The key is highlighted only when the total
                // is under 3 and the key is not already selected.
                KeyRepeater.this.accumulated = KeyRepeater.this.accumulated + (int) MathUtils.distanceBetween(node.getFirstPoint(), node.getLastPoint());
                KeyRepeater.this.ticks = 6;
                if (!(KeyRepeater.this.accumulated >= 3 || KeyRepeater.this.pendingKey.isSelected())) {
                    KeyRepeater.this.callback.setKeyAppearance(KeyRepeater.this.pendingKey, false);
                }
            }
            if (KeyRepeater.this.ticks < 6) {
                KeyRepeater.this.handler.postDelayed(KeyRepeater.this.repeatTask, 5);
            } else {
                KeyRepeater.this.ticks = 0;
            }
        }
    };
    private KeyboardController callback;
    private int accumulated;
    private Handler handler;
    private KeyInfo pendingKey;
    private int ticks;
    private TouchHandler keyboardState;
    private int lastY;
    private int lastX;

    public KeyRepeater(KeyboardController callback, TouchHandler keyboardState) {
        this.callback = callback;
        this.keyboardState = keyboardState;
        // Bound to the looper of the thread that builds this object, so repeatTask runs on that
        // thread.
        this.handler = new Handler();
    }

    public final void pressTouchId(int keyCode, boolean needsAnimation) {
        KeyInfo key = this.callback.getKeyByCode(keyCode);
        if (key != null) {
            this.handler.removeCallbacks(this.repeatTask);
            // A locked state or a repeating key skips the poll and highlights the key at once, and
            // so does a compat layout below.
            if (this.keyboardState.isLocked() || this.keyboardState.getRepeatCount() > 0) {
                this.callback.setKeyAppearance(key, needsAnimation);
                return;
            }
            this.pendingKey = key;
            if (DeviceUtils.needsCompatLayout()) {
                this.callback.setKeyAppearance(this.pendingKey, needsAnimation);
            } else {
                this.accumulated = 0;
                this.ticks = 0;
                this.handler.post(this.repeatTask);
            }
        }
    }

    /**
     * Cancels any pending poll first, so the poll cannot highlight the key after it is released.
     * The extended appearance is applied only to a key that is selected.
     */
    public final void releaseTouchId(int keyCode, boolean needsAnimation) {
        this.handler.removeCallbacks(this.repeatTask);
        KeyInfo key = this.callback.getKeyByCode(keyCode);
        if (key != null && key.isSelected()) {
            this.callback.setKeyAppearanceExtended(key, needsAnimation);
        }
    }

    /**
     * Removes every queued callback and message on this handler, not only repeatTask.
     */
    public final void cancelTapCallbacks() {
        this.handler.removeCallbacksAndMessages(null);
    }

    private void fire(boolean needsAnimation) {
        if (DeviceUtils.needsCompatLayout()) {
            this.callback.setKeyAppearance(this.pendingKey, needsAnimation);
            return;
        }
        this.accumulated = 0;
        this.ticks = 0;
        this.handler.post(this.repeatTask);
    }
}
