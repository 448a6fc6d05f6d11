/*
 * Turns raw touch events on a keyboard view into key presses, swipes, popup keyboards, repeating
 * actions and multi-finger commands by overriding the hooks of TouchGestureHandler. Each gesture
 * node carries a TouchState tag with the touched key's button type and an action code.
 * getTargetKey creates the tag, and adjustRepeatPointer, prepareLongPress, mapPointer and
 * onPointerHeld refresh its code through resolveActionCode, which falls back to a per-direction
 * table in resolveFallbackCode. Key highlighting goes through the KeyRepeater via setKeyHeld and
 * releaseKey. A Handler can post a PendingTap that re-enters buildStrokeList 600 ms later; fields
 * such as activeButtonId, pressHeld and hasTempKeys carry state between hooks of one gesture until
 * onCancelState or onGestureFinished clears it.
 */
package com.sylato.fleksy.extensionbar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.api.TempKeyboardOptions;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.ui.utils.TouchGestureHandler;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.GestureNode;
import com.sylato.fleksy.utils.MathUtils;

import java.util.Arrays;

@SuppressLint({"RtlHardcoded", "ClickableViewAccessibility"})
public final class TouchHandler extends TouchGestureHandler {
    // Holds five mode numbers, of which only MODE_THREE is public. updateHitRect compares against
    // MODE_THREE alone.
    public static final class TouchMode {
        private static final int[] modes;
        private static int MODE_ONE = 1;
        private static int MODE_TWO = 2;
        public static final int MODE_THREE = 3;
        private static int MODE_FOUR = 4;
        private static int MODE_FIVE = 5;

        private TouchMode(String str, int i) {
        }

        public static int[] getModes() {
            // Array clone returns a new array, so a caller that writes into the result leaves
            // modes unchanged.
            return (int[]) modes.clone();
        }

        static {
            modes = new int[]{MODE_ONE, MODE_TWO, MODE_THREE, MODE_FOUR, MODE_FIVE};
        }
    }

    // Runnable posted on the handler by buildStrokeList. When it runs, it replays buildStrokeList
    // on the stored node with pressed set to true, so a delayed hold takes the pressed branch.
    // hasPending lets buildStrokeList skip a second posting while a node is stored, and
    // onGestureFinished clears the node.
    private final class PendingTap implements Runnable {
        private GestureNode pending;
        private TouchHandler owner = TouchHandler.this;

        private PendingTap() {
        }

        public final boolean hasPending() {
            return this.pending != null;
        }

        public final void setPending(GestureNode pendingTouch) {
            this.pending = pendingTouch;
        }

        @Override
        public final void run() {
            this.owner.buildStrokeList(this.pending, true);
        }
    }

    // Per-gesture tag stored on each GestureNode. type starts at 1 and code at -1231, the value
    // resolveFallbackCode returns when no direction matches. getTargetKey overwrites type with the
    // button type of the key under the pointer.
    private final class TouchState {
        private int code;
        private TouchHandler owner;
        private int type;

        private TouchState() {
            this.type = 1;
            this.code = -1231;
        }

        /**
         * Matches four results of resolveFallbackCode: LEFT gives 12310, non-long-press UP gives
         * 12319, RIGHT gives 12315 unless the screen is small and the path is long-press, and
         * non-long-press DOWN gives 1236. buildReport releases the start key for these codes as it
         * does for type 1.
         */
        private boolean isSpecialCode() {
            return this.code == 12310 || this.code == 12319 || this.code == 12315 || this.code == 1236;
        }
    }

    // Id of the key currently held by a moving pointer, or -1 for none. adjustRepeatPointer
    // compares it with the key under the finger to detect a move onto another key.
    private int activeButtonId;
    private String activeLabel;
    private final KeyboardController keyboard;
    // Id of the key last tapped in onPointerHeld. A flagged node on that same key sends no second
    // tap. clearPointers and onCancelState reset it to -1.
    private int lastTapButtonId;
    // Set by buildStrokeList. It gates the type-12/16 dispatch and the return to the alpha
    // keyboard in onPointerHeldRelease, and the type-17 code in resolveActionCode.
    private boolean pressHeld;
    private final PendingTap pendingTap = new PendingTap();
    private final Handler handler = new Handler();
    private RectF hitRect;
    private final KeyRepeater touchHelper;
    // True when createTemporaryKeyboard reported a popup in adjustPointer. buildStrokeList posts
    // PendingTap only while it holds.
    private boolean hasTempKeys = false;
    // Tap window returned by getTapWindow for type-1 keys. setWideMode sets it to 105 or, in wide
    // mode, 157, since 105 × 1.5 = 157.5 truncates to 157.
    private int keyWidth;
    private boolean wideMode;

    // These hooks return fixed values or do nothing, so the base class sees the same answer for
    // every gesture.
    protected final void prepareGesture() {
    }

    protected final boolean isActive() {
        return false;
    }

    protected final boolean isBusy() {
        return false;
    }

    protected final boolean isSwiping() {
        return false;
    }

    protected final boolean hasPending() {
        return false;
    }

    protected final boolean isTapAllowed() {
        return true;
    }

    protected final void onFlush() {
    }

    // Negates the candy height from the controller; for example, a height of 40 gives an offset of
    // -40.
    protected final float getOffsetY() {
        return -this.keyboard.computeCandyHeight();
    }

    protected final float getSwipeScale() {
        return 0.0f;
    }

    // Builds a fresh TouchState for a new pointer. When no key lies under (x, y), type stays 1 and
    // code stays -1231.
    protected final Object getTargetKey(float x, float y) {
        KeyInfo key = this.keyboard.getKeyAt(x, y);
        TouchState touchState = new TouchState();
        if (key != null) {
            touchState.type = key.buttonType;
        }
        return touchState;
    }

    protected final float getScaleFactor() {
        return (float) FLVars.getRowSize();
    }

    public final void updateHitRect(int mode, float hitHeight, float paddingTop, float top, float bottom) {
        // Other modes leave hitRect as it was. The new rect is anchored at the origin, with top as
        // its right edge and bottom as its bottom edge.
        if (mode == TouchMode.MODE_THREE) {
            this.hitRect = new RectF(0.0f, 0.0f, top, bottom);
        }
    }

    public final void setWideMode(boolean flag) {
        this.wideMode = flag;
        float f = 105.0f;
        if (this.wideMode) {
            // Wide mode is chosen by isTapAccepted when the touched key has type 5.
            f *= 1.5f;
        }
        this.keyWidth = (int) f;
    }

    // KeyRepeater receives both the controller and this handler. The handler registers itself as
    // the view's touch listener, so every event of that view reaches onTouch.
    public TouchHandler(KeyboardController controller, View view) {
        super(DeviceUtils.isSpecialDevice(), FleksyUtils.dpToPx(1));
        this.touchHelper = new KeyRepeater(controller, this);
        this.activeLabel = "";
        this.keyboard = controller;
        view.setOnTouchListener(this);
    }

    // Returns the label of the key last made active by adjustRepeatPointer or adjustPointer. After
    // construction or onCancelState it is the empty string.
    public final String getBoundsRect() {
        return this.activeLabel;
    }

    public final boolean cancelTapCallbacks() {
        return this.pressHeld;
    }

    // Cancels the base gesture first, then the repeater's pending tap callbacks.
    public final void clearAllTouches() {
        cancelGesture();
        this.touchHelper.cancelTapCallbacks();
    }

    // Example with a row size of 50: a length of 30 yields TAP, while a length of 80 yields the
    // direction computed from the node's x and y.
    private TouchGestureHandler.Direction resolveDirection(GestureNode node) {
        TouchGestureHandler.Direction dir = TouchGestureHandler.directionOf(node.getDirectionX(), node.getDirectionY(), this.keyboard.isShiftCandy());
        float length = (float) node.getLength();
        TouchGestureHandler.Direction resolved = TouchGestureHandler.Direction.TAP;
        // A movement length at or below the row size counts as a tap, not a swipe.
        if (length > ((float) FLVars.getRowSize())) {
            return dir;
        }
        return resolved;
    }

    protected final boolean onPointerHeldRelease(GestureNode node) {
        // Drops every callback on the handler, including a posted PendingTap, so no delayed stroke
        // starts after the finger lifts.
        this.handler.removeCallbacksAndMessages(null);
        if (isDragEnabled()) {
            TouchState touchState = (TouchState) node.getTag();
            // The key held during dragging is released before any action is sent.
            this.touchHelper.releaseTouchId(this.activeButtonId, true);
            float upX = node.getEndX();
            float upY = node.getEndY();
            int code = resolveActionCode(node, true);
            // A resolved code is dispatched with the stroke length. Type 12 and 16 keys also
            // dispatch while pressHeld is set, even with the default code. Any other case becomes
            // a tap at the lift point.
            if (code != -1231 || ((touchState.type == 12 && this.pressHeld) || (touchState.type == 16 && this.pressHeld))) {
                this.keyboard.handleActionWithValue(code, node.getLength());
            } else {
                moveCursor(upX, upY, node.getStartTime());
            }
            this.keyboard.updateKeyScale(false);
            // After a held stroke, the keyboard returns to alpha unless the key type is 8, 12, 15,
            // 16 or 17.
            if (this.pressHeld && touchState.type != 16 && touchState.type != 17 && touchState.type != 15 && touchState.type != 12 && touchState.type != 8) {
                this.keyboard.returnToAlphaKeyboard();
            }
        } else if (isLocked()) {
            // When drag mode is off but the gesture is locked, the key under the start point is
            // released if it is still selected.
            releaseKey(this.keyboard.getKeyAt(node.getStartX(), node.getStartY()), true);
        }
        return true;
    }

    // Switches the gesture into drag mode and records whether it started from a press. Called from
    // onRepeatTick when the node has no code, and from PendingTap after a delay.
    private void buildStrokeList(GestureNode node, boolean pressed) {
        TouchState touchState = (TouchState) node.getTag();
        enableDrag();
        this.pressHeld = pressed;
        if (this.pressHeld) {
            // Tells the controller about the switch, passing whether a PendingTap node is already
            // stored.
            this.keyboard.onKeyboardSwitch(touchState.type, this.pendingTap.hasPending());
            // Posts PendingTap only when the screen is not small, a popup exists, nothing is
            // pending yet and the key has type 1.
            if (!(DeviceUtils.isSmallScreen() || !this.hasTempKeys || this.pendingTap.hasPending() || touchState.type != 1)) {
                this.pendingTap.setPending(node);
                this.handler.postDelayed(this.pendingTap, 600);
            }
        } else if (DeviceUtils.isSmallScreen() && this.hasTempKeys) {
            this.pendingTap.setPending(node);
            this.handler.postDelayed(this.pendingTap, 600);
        }
        // Clearing the active id makes adjustRepeatPointer treat the key under the end point as
        // newly entered, so it is pressed and its code is recomputed.
        this.activeButtonId = -1;
        node.setPhase(TouchGestureHandler.Direction.TAP);
        node.getEndX();
        toLocalY(node.getEndY());
        adjustRepeatPointer(node);
    }

    // Example: the finger slides from key 7 onto key 9, so key 7 is released, any PendingTap is
    // removed, and 9 with its label, type and long-press code becomes active. With no key under
    // the end point, the tag is written back unchanged.
    protected final GestureNode adjustRepeatPointer(GestureNode node) {
        TouchState touchState = (TouchState) node.getTag();
        KeyInfo key = this.keyboard.getKeyAt(node.getEndX(), node.getEndY());
        if (key != null) {
            // The finger moved onto another key: release the previous one first
            if (this.activeButtonId != key.id) {
                if (this.activeButtonId != -1) {
                    this.handler.removeCallbacks(this.pendingTap);
                    this.touchHelper.releaseTouchId(this.activeButtonId, true);
                }
                this.activeButtonId = key.id;
                this.activeLabel = key.getLabel();
                touchState.type = key.buttonType;
                touchState.code = resolveActionCode(node, true);
            }
            // setKeyHeld presses only keys not yet selected, so calling it on every move over the
            // same key does not press it again.
            setKeyHeld(key, true);
        }
        node.setTag(touchState);
        return node;
    }

    protected final boolean isFlick(GestureNode gesture) {
        // True for type-1 keys when the base handler has found no direction.
        return !hasDirection() && ((TouchState) gesture.getTag()).type == 1;
    }

    protected final boolean isTapAccepted(GestureNode gesture) {
        // Sets wide mode as a side effect (on for type 5, off otherwise) and rejects the tap in
        // every case.
        setWideMode(((TouchState) gesture.getTag()).type == 5);
        return false;
    }

    protected final boolean shouldSkipSwipe() {
        return false;
    }

    public final boolean onTouch(View v, MotionEvent event) {
        // While the controller reports an active gesture, every event is consumed here and the
        // base handler never sees it.
        if (this.keyboard.isGestureActive()) {
            return true;
        }
        // The extension row is refreshed once per gesture, on the first finger down, unless the
        // Fleksy instance suppresses it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !this.keyboard.getFleksy().isRowRefreshSuppressed()) {
            this.keyboard.refreshExtensionRow();
        }
        boolean result = super.onTouch(v, event);
        this.keyboard.invalidateIfNeeded();
        return result;
    }

    protected final RectF[] newLine() {
        return new RectF[0];
    }

    protected final void buildReport(GestureNode node) {
        TouchState touchState = (TouchState) node.getTag();
        // Releases the start key for type-1 keys and for the four fallback codes matched by
        // isSpecialCode.
        if (touchState.type == 1 || touchState.isSpecialCode()) {
            releaseKey(this.keyboard.getKeyAt(node.getStartX(), node.getStartY()), false);
        }
    }

    protected final boolean isDirectionAllowed(TouchGestureHandler.Direction direction) {
        switch (direction) {
            case UP:
                return true;
            case DOWN:
                return true;
            case TAP:
                // TAP is allowed only on small screens. LEFT, RIGHT and any other direction fall
                // to the default and are rejected.
                return DeviceUtils.isSmallScreen();
            default:
                return false;
        }
    }

    protected final boolean matchesDirection(GestureNode node, TouchGestureHandler.Direction direction) {
        switch (direction) {
            case RIGHT:
                // Every direction requires a locked node. RIGHT additionally needs wide mode, and
                // DOWN needs a keyboard that is not ready.
                return node.isLocked() && this.wideMode;
            case DOWN:
                return node.isLocked() && !this.keyboard.isReady();
            default:
                return node.isLocked();
        }
    }

    protected final boolean isInverted() {
        return this.keyboard.isShiftCandy();
    }

    protected final int reset() {
        return 2;
    }

    protected final RectF[] getHitAreas() {
        // The array holds the single rect set by updateHitRect or clearHitRect.
        return new RectF[]{this.hitRect};
    }

    protected final float getSwipeThreshold() {
        return this.keyboard.getKeyHeightScale();
    }

    public final void clearHitRect() {
        // A zero-size rect at the origin.
        this.hitRect = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    }

    protected final GestureNode onLastPointerUp(GestureNode gesture) {
        onGestureFinished();
        return gesture;
    }

    protected final long getTapTimeout() {
        return 300;
    }

    protected final void clearPointers() {
        // Only the last-tap id is reset, so the next tap on any key is no longer treated as a
        // repeat.
        this.lastTapButtonId = -1;
    }

    // Restores the fields to their construction values. With hasTempKeys false, no PendingTap is
    // posted until adjustPointer creates a popup again.
    protected final void onCancelState() {
        this.activeButtonId = -1;
        this.lastTapButtonId = -1;
        this.activeLabel = "";
        this.pressHeld = false;
        this.hasTempKeys = false;
    }

    // Pending work is cancelled before the keyboard is refreshed: handler callbacks, then repeater
    // callbacks, then the stored node. Title colour, key layout and the collapsed extension are
    // updated afterwards.
    public final void onGestureFinished() {
        this.handler.removeCallbacksAndMessages(null);
        this.touchHelper.cancelTapCallbacks();
        this.pendingTap.setPending(null);
        this.keyboard.updateTitleColor();
        this.keyboard.updateKeyLayout();
        this.keyboard.toggleExtension(false);
    }

    protected final void onPointerHeld(GestureNode node) {
        TouchState touchState = (TouchState) node.getTag();
        float startX = node.getStartX();
        float startY = node.getStartY();
        float local = startY;
        KeyInfo target = this.keyboard.getKeyAt(startX, startY);
        // The code is resolved on the non-long-press path and stored on the tag for the swipe
        // branch below.
        touchState.code = resolveActionCode(node, false);
        if (node.getPhase() == TouchGestureHandler.Direction.TAP && !hasDirection() && !isHoldActive()) {
            // Skips the tap when no key is under the start point, or when a flagged node lands on
            // the key tapped last. A finished node does not press the key again before the tap is
            // sent.
            if (!(target == null || (target.id == this.lastTapButtonId && node.isFlagged()))) {
                this.lastTapButtonId = target.id;
                if (!node.isFinished()) {
                    setKeyHeld(target, false);
                }
                moveCursor(startX, local, node.getStartTime());
            }
        } else if (node.getPhase() != TouchGestureHandler.Direction.UNDEFINED) {
            // Swipe branch: the controller first gets the start point, end point and angle. If it
            // does not consume the swipe, the stored code is sent, except that type-1 keys
            // recompute it from the direction table.
            KeyboardController controller = this.keyboard;
            float upX = node.getEndX();
            float upY = node.getEndY();
            double angle = MathUtils.angleOf(-node.getDirectionX(), node.getDirectionY());
            // Normalize the angle into the positive range
            if (angle < 0.0d) {
                // Example: an angle of -1.57 becomes about 4.71 after adding 6.28.
                angle += 6.28000020980835d;
            }
            if (!controller.handleSwipe(startX, local, upX, upY, (float) angle)) {
                this.keyboard.handleActionWithValue(touchState.type != 1 ? touchState.code : resolveFallbackCode(node, false), node.getLength());
                if (node.getPhase() == TouchGestureHandler.Direction.RIGHT) {
                    // A RIGHT swipe that the controller did not consume also plays sound 0.
                    FeedbackPlayer.getInstance(this.keyboard.getFleksy()).playSound(0);
                }
            }
        }
        // Releases the start key unless the node is finished; releaseKey ignores a null or
        // unselected key.
        if (!node.isFinished()) {
            releaseKey(target, false);
        }
    }

    protected final GestureNode prepareLongPress(GestureNode gesture) {
        TouchState state = (TouchState) gesture.getTag();
        TouchGestureHandler.Direction direction = TouchGestureHandler.directionOf(gesture.getDirectionX(), gesture.getDirectionY(), this.keyboard.isShiftCandy());
        // Uses the same threshold as resolveDirection: the gesture becomes directional only when
        // its length exceeds the row size.
        TouchGestureHandler.Direction direction2 = gesture.getLength() > ((float) FLVars.getRowSize()) ? direction : TouchGestureHandler.Direction.TAP;
        // The phase is fixed here, before resolveActionCode reads it.
        gesture.setPhase(direction2);
        state.code = resolveActionCode(gesture, true);
        // A directional long press that still has no code gets the long-press fallback for its
        // direction.
        if (state.code == -1231 && gesture.getPhase() != TouchGestureHandler.Direction.TAP) {
            state.code = resolveFallbackCode(gesture, true);
        }
        gesture.setTag(state);
        return gesture;
    }

    protected final long getLongPressDelay(GestureNode gesture) {
        TouchState state = (TouchState) gesture.getTag();
        // Returns 0 when the language is not a flick language and the key has type 15. Otherwise
        // type 14 returns 100 and everything else 200; for example, type 15 in a flick language
        // returns 200.
        if (!(this.keyboard.isFlickLanguage() || state.type != 15)) {
            return 0;
        }
        if (state.type == 14) {
            return 100;
        }
        return 200;
    }

    protected final GestureNode adjustPointer(GestureNode gesture) {
        KeyInfo key = this.keyboard.getKeyAt(gesture.getStartX(), gesture.getStartY());
        // Acts only on a fresh pointer that is unlocked, inside bounds, not consumed and over a
        // key.
        if (!(isLocked() || key == null || isOutsideBounds() || isGestureConsumed())) {
            TempKeyboardOptions tempLayout = new TempKeyboardOptions();
            String[] items;
            // A key with several labels opens a popup of those labels as alternate buttons at the
            // key's position.
            if (key.labels.length > 1) {
                tempLayout.alternateButtons = true;
                this.hasTempKeys = this.keyboard.createTemporaryKeyboard(key.x, key.y, key.labels, tempLayout);
            } else if (key.buttonType == 13 || key.buttonType == 14) {
                // Type 13 opens a same-row popup of layout names; type 14 opens punctuation marks
                // starting at index 2. Both hide the popup buttons and sit half a unit lower.
                // Other single-label keys leave hasTempKeys as it was.
                tempLayout.showOnSameRow = true;
                tempLayout.hideTempKeyboardButtons = true;
                tempLayout.verticalOffset = -0.5f;
                if (key.buttonType == 13) {
                    items = this.keyboard.getLayoutNames();
                } else {
                    items = this.keyboard.getPunctuationMarks();
                    tempLayout.originIndex = 2;
                }
                this.hasTempKeys = this.keyboard.createTemporaryKeyboard(key.x, key.y, items, tempLayout);
            }
            // The key is then marked active, haptics are set from its interactivity, and it is
            // pressed without the depressed flag.
            this.activeLabel = key.getLabel();
            this.keyboard.enableHaptics(key.isInteractive(), true);
            setKeyHeld(key, false);
            // When the gesture has a parent, the pressed key is released right away.
            if (gesture.hasParent()) {
                releaseKey(key, false);
            }
        }
        return gesture;
    }

    protected final long getHoldTimeout() {
        return 200;
    }

    // Recomputes the tag's code on the long-press path for the node's current phase.
    protected final GestureNode mapPointer(GestureNode gesture) {
        TouchState state = (TouchState) gesture.getTag();
        state.code = resolveActionCode(gesture, true);
        gesture.setTag(state);
        return gesture;
    }

    protected final Object keyForPointer(GestureNode gesture) {
        TouchState state = (TouchState) gesture.getTag();
        // Types 2, 22 and 23, the same group that resolveActionCode handles together, share the
        // key Integer 23. Other types return null.
        return (state.type == 2 || state.type == 22 || state.type == 23) ? Integer.valueOf(23) : null;
    }

    protected final void onRepeatTick(GestureNode gesture) {
        TouchState state = (TouchState) gesture.getTag();
        // Stores the gesture index as the active button id before releasing the pointer.
        this.activeButtonId = gesture.getIndex();
        releasePointer(gesture);
        // Type 15 in a flick language, or any type other than 1, 13, 14 and 15, turns haptics on
        // and sends either a tap at the start point or the stored code.
        if ((state.type == 15 && this.keyboard.isFlickLanguage()) || (state.type != 15 && state.type != 13 && state.type != 14 && state.type != 1)) {
            this.keyboard.enableHaptics(true, false);
            if (state.code == -1231) {
                moveCursor(gesture.getStartX(), gesture.getStartY(), gesture.getStartTime());
                return;
            } else {
                this.keyboard.handleActionWithValue(state.code, gesture.getLength());
                return;
            }
        }
        boolean pressed;
        // With no code, a type 1, 13, 14 or 15 key enters drag mode. The press counts as held only
        // on a large screen showing the text keyboard.
        if (state.code == -1231) {
            if (DeviceUtils.isSmallScreen() || !this.keyboard.isTextKeyboard()) {
                pressed = false;
            } else {
                pressed = true;
            }
            buildStrokeList(gesture, pressed);
            return;
        }
        // Otherwise haptics are switched off and the code is sent with the stroke length.
        this.keyboard.enableHaptics(false, false);
        this.keyboard.handleActionWithValue(state.code, gesture.getLength());
    }

    protected final boolean shouldResetBounds(GestureNode gesture) {
        // Same test as usesHitAreas, plus a requirement that the key has type 1.
        return !isLocked() && !hasBounds() && !DeviceUtils.isSmallScreen() && !hasHitRects() && ((TouchState) gesture.getTag()).type == 1;
    }

    protected final boolean usesHitAreas() {
        // Hit areas are used only when the gesture is unlocked, has no bounds and no hit rects,
        // and the screen is not small.
        return (isLocked() || hasBounds() || DeviceUtils.isSmallScreen() || hasHitRects()) ? false : true;
    }

    protected final boolean shouldRepeat(GestureNode pinneddown) {
        TouchState state = (TouchState) pinneddown.getTag();
        // Repeats for code 12310, the LEFT fallback, and for type-6 keys with no code.
        return state.code == 12310 || (state.type == 6 && state.code == -1231);
    }

    protected final long getInitialRepeatDelay(GestureNode pinneddown) {
        TouchState state = (TouchState) pinneddown.getTag();
        if (state.code == 1236) {
            return 200;
        }
        if (state.code == 12319) {
            return 200;
        }
        if (state.code == 1232) {
            if (this.keyboard.isCapsMode()) {
                return 0;
            }
            return 200;
        } else if (!this.keyboard.isFlickLanguage() && state.type == 15) {
            return 0;
        } else {
            if (state.type == 14) {
                return 0;
            }
            // Codes 1236 and 12319 wait 200. Code 1232 waits 0 in caps mode and 200 otherwise.
            // Type 15 outside a flick language and type 14 wait 0. Any other case uses the
            // controller's last layout id as the delay.
            return (long) this.keyboard.getLastLayoutId();
        }
    }

    protected final long getRepeatInterval(GestureNode pinneddown) {
        TouchState state = (TouchState) pinneddown.getTag();
        if (state.code != -1231 || state.type != 6) {
            // Integer division with a floor of 25: one repeat gives 600, four give 150, and thirty
            // give 20, which is raised to 25.
            return (long) Math.max(600 / getRepeatCount(), 25);
        }
        // Type-6 keys with no code wait 600 before the second repeat and 50 after that.
        if (getRepeatCount() > 1) {
            return 50;
        }
        return 600;
    }

    protected final int getTapWindow(GestureNode node) {
        // Type-1 keys use keyWidth (105 or 157); every other type uses 105.
        return ((TouchState) node.getTag()).type != 1 ? 105 : this.keyWidth;
    }

    protected final boolean shouldHold(GestureNode pinneddown) {
        TouchState state = (TouchState) pinneddown.getTag();
        // No hold once the gesture is consumed, locked or out of bounds, nor for a non-type-1 key
        // whose node has children.
        return (isGestureConsumed() || isLocked() || isOutsideBounds() || (pinneddown.hasChildren() && state.type != 1)) ? false : true;
    }

    private void releaseKey(KeyInfo target, boolean isDepressed) {
        // Accepts null and releases only a key that is still selected.
        if (target != null && target.isSelected()) {
            this.touchHelper.releaseTouchId(target.id, isDepressed);
        }
    }

    private void setKeyHeld(KeyInfo target, boolean isDepressed) {
        // Presses only a key not already selected, so the repeater receives one press per key
        // entry.
        if (!target.isSelected()) {
            this.touchHelper.pressTouchId(target.id, isDepressed);
        }
    }

    protected final boolean isMultiTouchGesture(GestureNode[] pointers) {
        // Maps the direction of all pointers to a code: UP and DOWN differ by screen size, and TAP
        // has a code only on small screens. LEFT, RIGHT and a large-screen TAP keep -1231.
        TouchGestureHandler.Direction direction = resolveGesture(pointers);
        int code = -1231;
        if (direction != TouchGestureHandler.Direction.UNDEFINED) {
            switch (direction) {
                case UP:
                    if (DeviceUtils.isSmallScreen()) {
                        code = 12316;
                    } else {
                        code = 12320;
                    }
                    break;
                case DOWN:
                    if (DeviceUtils.isSmallScreen()) {
                        code = 1239;
                    } else {
                        code = 1237;
                    }
                    break;
                case TAP:
                    if (DeviceUtils.isSmallScreen()) {
                        code = 12318;
                        break;
                    }
                    break;
            }
            // When the controller accepts the code, all pointers are reported, the gesture is
            // finished, and the mapped key code is sent with a value of -1.0, which consumes the
            // gesture.
            if (this.keyboard.shouldHandleKeyCode(code)) {
                reportAll(Arrays.asList(pointers));
                onGestureFinished();
                this.keyboard.handleKeyEvent(Integer.valueOf(this.keyboard.mapKeyCode(code)), -1.0d);
                return true;
            }
        }
        return false;
    }

    // Uses the same direction-to-code table as isMultiTouchGesture, as a standalone static
    // mapping.
    private static int getDirectionCode(TouchGestureHandler.Direction direction) {
        int code = -1231;
        switch (direction) {
            case UP:
                if (DeviceUtils.isSmallScreen()) {
                    code = 12316;
                } else {
                    code = 12320;
                }
                break;
            case DOWN:
                if (DeviceUtils.isSmallScreen()) {
                    code = 1239;
                } else {
                    code = 1237;
                }
                break;
            case TAP:
                if (DeviceUtils.isSmallScreen()) {
                    code = 12318;
                    break;
                }
                break;
        }
        return code;
    }

    // Direction table used when a key type yields no code of its own; enhanced is true on the
    // long-press path. TAP and UNDEFINED reach the final -1231.
    private int resolveFallbackCode(GestureNode node, boolean enhanced) {
        switch (node.getPhase()) {
            case LEFT:
                return 12310;
            case UP:
                if (enhanced) {
                    // Long-press UP: a small screen with two active pointers gives 1232, a small
                    // screen otherwise gives 12320, and a large screen gives 1231.
                    return DeviceUtils.isSmallScreen() ? getActivePointers() == 2 ? 1232 : 12320 : 1231;
                }
                // Short UP on the target pointer gives 12312 when hitRect passes isInHitRects and
                // the extension is expanded. Otherwise it may show a toast and then falls through
                // to 12319.
                if (matchesTargetPointer(node)) {
                    if (isInHitRects(this.hitRect) && this.keyboard.isExtensionExpanded()) {
                        return 12312;
                    }
                    // Tell the user a few times that no extension is available
                    Context context = this.keyboard.getFleksy();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String limitKey = context.getString(R.string.extension_activate_toast_limit_key);
                    if (prefs.getInt(limitKey, 0) < 3) {
                        FleksyUtils.showToast(context.getString(R.string.no_extension_toast), context);
                        // The counter in default shared preferences is read before and incremented
                        // after each toast. Counts 0, 1 and 2 show it, so the toast appears at
                        // most three times per stored count.
                        prefs.edit().putInt(limitKey, prefs.getInt(limitKey, 0) + 1).apply();
                    }
                }
                return 12319;
            case RIGHT:
                // The small-screen long-press RIGHT gets its own code; every other RIGHT gives
                // 12315.
                if (DeviceUtils.isSmallScreen() && enhanced) {
                    return 1238;
                }
                return 12315;
            case DOWN:
                // DOWN gives 1236 on a short press. On a long press it gives 1237 on small screens
                // and 12317 on large ones.
                if (enhanced) {
                    return DeviceUtils.isSmallScreen() ? 1237 : 12317;
                } else {
                    return 1236;
                }
        }
        return -1231;
    }

    // Refreshes after input, then forwards a tap at (x, y) with the gesture's start time to the
    // controller.
    private void moveCursor(float x, float y, long startTime) {
        this.keyboard.refreshAfterInput();
        this.keyboard.onTap(x, y, startTime);
    }

    // Per-type table that reads the node's current phase. Every case that does not return a value
    // breaks to resolveFallbackCode with the same long-press flag. For example, a type-2 LEFT
    // swipe without shift candy falls back to 12310.
    private int resolveActionCode(GestureNode node, boolean isLongPress) {
        switch (((TouchState) node.getTag()).type) {
            case 2:
            case 22:
            case 23:
                switch (node.getPhase()) {
                    case LEFT:
                        // LEFT joins the RIGHT case only under shift candy; otherwise it leaves
                        // for the fallback table.
                        if (!this.keyboard.isShiftCandy()) {
                            break;
                        }
                        // falls through
                    case RIGHT:
                        if (this.keyboard.isKeyboardMode(4)) {
                            return 12311;
                        }
                        break;
                    case UP:
                        if (this.keyboard.isKeyboardMode(4)) {
                            return Fleksy.extraGesturesEnabled ? 12314 : -1231;
                        }
                        break;
                    case TAP:
                        // A tap on these types gives 1232 during a hold, on a long press or in
                        // caps mode; otherwise it uses the fallback.
                        if (isHoldActive() || isLongPress || this.keyboard.isCapsMode()) {
                            return 1232;
                        }
                        break;
                }
                break;
            case 3:
                switch (node.getPhase()) {
                    case TAP:
                        // Type-3 taps give 12321 on a long press and 1238 otherwise. Swipes use
                        // the fallback.
                        return isLongPress ? 12321 : 1238;
                }
                break;
            case 5:
                // Horizontal swipes on type 5 give 1233 or 1234, swapped under shift candy. Only
                // with prediction on, cursor swipe enabled and a non-flick language.
                if (this.keyboard.isPredictionEnabled() && !this.keyboard.getFleksy().isCursorSwipeDisabled() && !this.keyboard.isFlickLanguage()) {
                    switch (node.getPhase()) {
                        case LEFT:
                            return this.keyboard.isShiftCandy() ? 1233 : 1234;
                        case RIGHT:
                            return this.keyboard.isShiftCandy() ? 1234 : 1233;
                    }
                }
                break;
            case 6:
                // In keyboard mode 4, UP gives 1238. LEFT, or RIGHT under shift candy, gives a
                // code chosen by whether the text or symbol keyboard is shown.
                if (this.keyboard.isKeyboardMode(4)) {
                    if (node.getPhase() == TouchGestureHandler.Direction.UP) {
                        return 1238;
                    }
                    if (node.getPhase() == TouchGestureHandler.Direction.LEFT || (node.getPhase() == TouchGestureHandler.Direction.RIGHT && this.keyboard.isShiftCandy())) {
                        return this.keyboard.isTextKeyboard() ? 12321 : this.keyboard.isSymbolKeyboard() ? 1235 : 12311;
                    }
                }
                break;
            case 14:
                // Type-14 horizontal swipes give 12322 or 12323, swapped under shift candy, unless
                // cursor swipe is disabled or the language is a flick language.
                if (!this.keyboard.getFleksy().isCursorSwipeDisabled() && !this.keyboard.isFlickLanguage()) {
                    switch (node.getPhase()) {
                        case LEFT:
                            return this.keyboard.isShiftCandy() ? 12322 : 12323;
                        case RIGHT:
                            return this.keyboard.isShiftCandy() ? 12323 : 12322;
                    }
                }
                break;
            case 17:
                // Type 17 gives 12314 only for a long-press tap while held and with Fleksy shift
                // enabled.
                if (node.getPhase() == TouchGestureHandler.Direction.TAP && this.keyboard.isFleksyShiftEnabled() && isLongPress && this.pressHeld) {
                    return 12314;
                }
                break;
        }
        return resolveFallbackCode(node, isLongPress);
    }
}
