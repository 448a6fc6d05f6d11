/*
 * Turns raw MotionEvents into gesture strokes and hands them to subclass hooks. onTouch routes
 * down, move, up and cancel actions to handleDown, handleMove, handleUp and cancelGesture. Each
 * pointer's GestureNode sits in a slot keyed by pointer id through getStroke and setStroke, and
 * activePointers counts the filled slots. Two Handlers drive timed behavior: a 200 ms tap window
 * that keeps the last touched key as payload, and a long-press that starts a repeat loop which
 * locks the gesture. Flags such as locked, gestureConsumed and swipeDirection persist across
 * events until resetState runs, on a first down or on cancellation.
 */
package com.sylato.fleksy.ui.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.sylato.fleksy.api.TouchPoint;
import com.sylato.fleksy.utils.GestureNode;
import com.sylato.fleksy.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("RtlHardcoded")
public abstract class TouchGestureHandler extends SwipeProcessor implements View.OnTouchListener {

    /**
     * UNDEFINED serves both as "no direction yet" for swipeDirection and as the no-result value of
     * resolveGesture; directionOf never returns it.
     */
    public enum Direction {
        UNDEFINED,
        LEFT,
        UP,
        RIGHT,
        DOWN,
        TAP
    }

    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread. Tap and
     * hold callbacks use separate handlers, so each group can be cancelled without touching the
     * other.
     */
    private final Handler tapHandler = new Handler();
    private final Handler holdHandler = new Handler();
    /**
     * Clearing the payload closes the window in which a second down on the same key counts as a
     * repeat in processDown; scheduleTapReset posts this 200 ms after a down.
     */
    private final Runnable tapRunnable = new Runnable() {
        @Override
        public final void run() {
            setPayload(null);
        }
    };

    public TouchGestureHandler(boolean flag, float factor) {
        super(flag, factor);
    }

    /**
     * getPointerId reads the id of the pointer that caused the action, so pointer-down and
     * pointer-up events reach their own slot rather than the first pointer's.
     */
    private int activePointerId; public final int getActivePointerId() {return this.activePointerId;} private static int getPointerId(MotionEvent motionEvent) {return motionEvent.getPointerId(motionEvent.getActionIndex());}
    /**
     * Package-private so PendingCheckTask can read it. It is raised by onPointerAdded, lowered by
     * onPointerRemoved and zeroed by resetState.
     */
    int activePointers; public final int getActivePointers() {return activePointers;}
    /**
     * Set when a down lands on a previous stroke that has two or more children. While it is set,
     * handleDown links new strokes to getLastStroke instead of to the stroke in the slot below.
     */
    private boolean chained;
    private boolean dragEnabled; public final boolean isDragEnabled() {return dragEnabled;} public final void enableDrag() {dragEnabled = true;}
    /**
     * Once true it stays true until resetState. handleUp sets it when the bounds rectangle is
     * among the hit rectangles, and resolveGesture then returns UNDEFINED.
     */
    private boolean gestureConsumed; public final boolean isGestureConsumed() {return gestureConsumed;}
    /**
     * Holds at most one rectangle: the first hit area, kept only when the down started inside it.
     * It is rebuilt on each down while usesHitAreas is true.
     */
    private ArrayList<RectF> hitRects = new ArrayList<>();
    private boolean holdActive; public final boolean isHoldActive() {return holdActive;}
    private boolean ignoreTouch;
    private boolean locked;
    private boolean outsideBounds; public final boolean isOutsideBounds() {return outsideBounds;}
    /**
     * Package-private so PendingCheckTask can read it. handleMove checks bounds only for this
     * pointer's stroke, and handleUp clears ignoreTouch when this pointer lifts.
     */
    int primaryPointerId;
    private boolean swipeLatched;
    private int repeatCount; public final int getRepeatCount() {return repeatCount;}
    private int targetPointerId;
    /**
     * Written by PendingCheckTask from shouldSkipSwipe.
     */
    boolean waiting;
    /**
     * Latched on the first move that leaves boundsRect and kept until resetState, so later moves
     * cannot change it.
     */
    private Direction swipeDirection;
    /**
     * Slot of the pointer whose long-press is pending or running. The hold runnables look its
     * stroke up again on every run, so an emptied slot stops them.
     */
    private int longPressPointerId;

    private RectF boundsRect; private RectF getBoundsRect() {return boundsRect;}

    /**
     * onPointerAdded stores the node in the slot named by its index and counts it, and
     * onPointerRemoved undoes both. The two must stay paired for activePointers to return to zero.
     */
    protected abstract boolean shouldHold(GestureNode pointer); protected abstract long getLongPressDelay(GestureNode pointer); protected abstract void onPointerHeld(GestureNode pointer); private final GestureNode onPointerAdded(GestureNode pointer) {
        setStroke(pointer.getIndex(), pointer);
        activePointers++;
        return pointer;
    }
    protected abstract GestureNode onLastPointerUp(GestureNode pointer);
    protected abstract boolean shouldRepeat(GestureNode pointer); private final GestureNode onPointerRemoved(GestureNode pointer) {setStroke(pointer.getIndex(), null); activePointers--; return pointer;}
    protected abstract boolean onPointerHeldRelease(GestureNode pointer); protected abstract long getHoldTimeout(); public final boolean isLocked() {return locked;} protected abstract boolean hasPending(); protected abstract void onFlush(); protected abstract float getSwipeThreshold(); protected abstract boolean isInverted(); protected abstract void prepareGesture();
    /**
     * cancelHoldCallbacks drops both the long-press and the repeat runnables, since both are
     * posted to holdHandler. cancelTapCallbacks likewise drops any pending tap reset.
     */
    protected abstract int reset(); protected abstract boolean isMultiTouchGesture(GestureNode[] pointers); protected abstract boolean isTapAllowed(); protected abstract boolean isDirectionAllowed(Direction direction); protected abstract boolean isSwiping(); protected abstract boolean isActive(); public abstract void onGestureFinished(); public final boolean hasDirection() {return swipeDirection != Direction.UNDEFINED;} private void cancelTapCallbacks() {tapHandler.removeCallbacksAndMessages(null);} protected abstract long getTapTimeout(); protected abstract boolean shouldSkipSwipe(); protected final void cancelHoldCallbacks() {holdHandler.removeCallbacksAndMessages(null);}
    protected abstract void onCancelState();
    /**
     * matchesBounds compares by RectF.equals and is false while no bounds are set. processDown
     * resets bounds when asked and records whether the down began in the first hit area. It then
     * checks the payload, and adjustPointer gets the last word on the node.
     */
    protected abstract RectF[] newLine(); public final boolean hasHitRects() {return !hitRects.isEmpty();} protected final boolean isInHitRects(RectF rect) {return hasHitRects() && hitRects.contains(rect);} protected final boolean matchesTargetPointer(GestureNode pointer) {return pointer.getIndex() == targetPointerId;} private boolean matchesBounds(RectF rect) {return hasBounds() && rect.equals(boundsRect);} public final boolean hasBounds() {return boundsRect != null;} protected abstract long getInitialRepeatDelay(GestureNode pointer); private GestureNode processDown(GestureNode pointer) {
        boolean isMatchingHoldTarget = false;
        if (shouldResetBounds(pointer)) {
            boundsRect = null;
        }
        if (usesHitAreas()) {
            hitRects.clear();
            RectF[] hitAreas = getHitAreas();
            // Only the first hit area is tested.
            RectF hitRect = hitAreas[0];
            // Uses the stroke's start point, so the test reflects where the finger landed; on
            // success this pointer becomes the target pointer.
            if (containsPointF(pointer.getStartX(), pointer.getStartY(), hitRect)) {
                hitRects.add(hitRect);
                targetPointerId = pointer.getIndex();
            }
        }
        if (getPayload() != null) {
            Object key = keyForPointer(pointer);
            if (key != null) {
                isMatchingHoldTarget = getPayload().equals(key);
            }
        }
        // The payload survives only about 200 ms after the previous down, so a quick second touch
        // on the same key clears it, marks the hold active and lets mapPointer remap the node. Any
        // other down stores its own key as the new payload.
        if (isMatchingHoldTarget) {
            setPayload(null);
            holdActive = true;
            pointer = mapPointer(pointer);
        } else {
            setPayload(keyForPointer(pointer));
        }
        return adjustPointer(pointer);
    }
    /**
     * These three helpers repeat, as separate steps, the bounds, hit-rect and payload checks that
     * processDown performs inline.
     */
    private final void resetBoundsIfNeeded(GestureNode pointer) {
        if (shouldResetBounds(pointer)) {
            boundsRect = null;
        }
    }
    private final void collectHitRects(GestureNode pointer) {
        if (usesHitAreas()) {
            hitRects.clear();
            RectF[] hitAreas = getHitAreas();
            // Only the first hit area is tested.
            RectF hitRect = hitAreas[0];
            if (containsPointF(pointer.getStartX(), pointer.getStartY(), hitRect)) {
                hitRects.add(hitRect);
                targetPointerId = pointer.getIndex();
            }
        }
    }
    private final boolean matchesPayload(GestureNode pointer) {
        boolean matches = false;
        if (getPayload() != null) {
            Object key = keyForPointer(pointer);
            if (key != null) {
                matches = getPayload().equals(key);
            }
        }
        return matches;
    }
    /**
     * Restarts the 200 ms tap window by cancelling any earlier reset first. Nothing is posted when
     * the down left no payload, as after a matching repeat touch cleared it.
     */
    private final GestureNode scheduleTapReset(GestureNode pointer) {
        cancelTapCallbacks();
        if (getPayload() != null) {
            tapHandler.postDelayed(tapRunnable, 200L);
        }
        return pointer;
    }
    /**
     * Only one long-press is pending at a time: a new holding pointer cancels the earlier
     * pointer's hold and repeat before posting its own.
     */
    private final GestureNode scheduleLongPress(GestureNode pointer) {
        if (shouldHold(pointer)) {
            cancelHoldCallbacks();
            this.longPressPointerId = pointer.getIndex();
            holdHandler.postDelayed(longPressRunnable, getLongPressDelay(pointer));
        }
        return pointer;
    }
    /**
     * Runs after getLongPressDelay. If the pointer's slot is empty by then, nothing more is
     * scheduled; otherwise the repeat loop starts after getInitialRepeatDelay.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public final void run() {
            repeatCount = 0;
            GestureNode longPressNode = getStroke(longPressPointerId);
            if (longPressNode != null) {
                prepareLongPress(longPressNode);
                holdHandler.postDelayed(repeatRunnable, getInitialRepeatDelay(longPressNode));
            }
        }
    };
    /**
     * Each tick locks the gesture, so handleUp skips swipe processing and handleMove takes the
     * drag branch. repeatCount counts ticks from 1, and the loop re-posts itself until
     * shouldRepeat returns false or the hold callbacks are cancelled.
     */
    private final Runnable repeatRunnable = new Runnable() {
        @Override
        public final void run() {
            locked = true;
            setPayload(null);
            GestureNode repeatNode = getStroke(longPressPointerId);
            if (repeatNode != null) {
                repeatCount++;
                repeatNode.setMoving(true);
                onRepeatTick(repeatNode);
                if (shouldRepeat(repeatNode)) {
                    holdHandler.postDelayed(repeatRunnable, getRepeatInterval(repeatNode));
                }
            }
        }
    };
    protected abstract void onRepeatTick(GestureNode pointer);
    protected abstract long getRepeatInterval(GestureNode pointer);
    protected abstract GestureNode prepareLongPress(GestureNode pointer);
    protected abstract Object keyForPointer(GestureNode pointer);
    protected abstract GestureNode mapPointer(GestureNode anchor);
    protected abstract GestureNode adjustPointer(GestureNode pointer);
    protected abstract void clearPointers();
    /**
     * onCancelState runs first, so the subclass sees the state before it is wiped. -1 marks each
     * pointer-slot field as unset.
     */
    private void resetState() {
        onCancelState();
        activePointerId = -1;
        activePointers = 0;
        chained = false;
        holdActive = false;
        longPressPointerId = -1;
        repeatCount = 0;
        dragEnabled = false;
        locked = false;
        targetPointerId = -1;
        hitRects.clear();
        primaryPointerId = -1;
        boundsRect = null;
        outsideBounds = false;
        ignoreTouch = false;
        swipeLatched = false;
        waiting = false;
        swipeDirection = Direction.UNDEFINED;
        gestureConsumed = false;
    }
    /**
     * Callbacks are cancelled before strokes are cleared, so no hold or tap runnable fires against
     * emptied slots. Always returns true, so onTouch reports the event as handled.
     */
    public final boolean cancelGesture() {
        cancelHoldCallbacks();
        cancelTapCallbacks();
        clearStrokes();
        onGestureFinished();
        resetState();
        return true;
    }
    private boolean handleDown(int pointerIndex, MotionEvent motionEvent) {
        // Resetting only when no pointer is down keeps an ongoing multi-touch gesture intact for
        // the second and later fingers.
        if (activePointers <= 0) {
            resetState();
        }
        GestureNode previousStroke = getStroke(pointerIndex - 1);
        float x = motionEvent.getX(motionEvent.getActionIndex());
        float y = motionEvent.getY(motionEvent.getActionIndex());
        // When chained is set, or a down arrives on slot 0 while other pointers are active, the
        // new stroke links to the most recent stroke instead of the slot below. For slot 0, the
        // slot below would be -1.
        previousStroke = (chained || (pointerIndex == 0 && pointerIndex != activePointers)) ? getLastStroke() : previousStroke;
        // Equivalent to chained with a non-null, ended previous stroke: a chained down never links
        // to a stroke that has already ended.
        if (!(!chained || previousStroke == null || !previousStroke.isEnded())) {
            previousStroke = null;
        }
        activePointerId = pointerIndex;
        // The target key is looked up at the raw y, meaning touch y plus getOffsetY. That is the
        // same space in which handleMove and handleUp add later points.
        GestureNode pointer = new GestureNode(getTargetKey(0.0f + x, getOffsetY() + y), pointerIndex, 0.0f + x, y + getOffsetY(), motionEvent.getEventTime(), previousStroke);
        // processDown may replace the node, so its result is the node that is timed, stored and
        // held. The tap reset comes after processDown because it depends on the payload
        // processDown just set.
        GestureNode processedPointer = processDown(pointer);
        scheduleTapReset(processedPointer);
        onPointerAdded(processedPointer);
        scheduleLongPress(processedPointer);
        // A previous stroke with two or more children ends its chain here. The new node is
        // detached, the top child is released for reporting, and chaining stays on for later
        // downs.
        if (previousStroke != null && previousStroke.hasAtLeastChildren(2)) {
            processedPointer.unlink(null);
            releasePointer(previousStroke.getTopChild());
            chained = true;
        }
        return true;
    }
    private boolean handleMove(MotionEvent motionEvent) {
        int k;
        int historySize = motionEvent.getHistorySize();
        int pointerCount = motionEvent.getPointerCount();
        // Historical samples are added oldest first for every pointer, then the current sample, so
        // each stroke receives its points in time order. Pointers without a stroke are skipped.
        for (int i = 0; i < historySize; i++) {
            for (k = 0; k < pointerCount; k++) {
                GestureNode pointer = getStroke(motionEvent.getPointerId(k));
                if (pointer != null) {
                    pointer.addPoint(new TouchPoint(1, toLocalX(motionEvent.getHistoricalX(k, i)), toRawY(motionEvent.getHistoricalY(k, i)), motionEvent.getHistoricalEventTime(i)));
                }
            }
        }
        for (k = 0; k < pointerCount; k++) {
            GestureNode pointer = getStroke(motionEvent.getPointerId(k));
            if (pointer != null) {
                pointer.addPoint(new TouchPoint(1, toLocalX(motionEvent.getX(k)), toRawY(motionEvent.getY(k)), motionEvent.getEventTime()));
            }
        }
        // Bounds tracking needs an unlocked gesture, a bounds rectangle and a primary stroke.
        // Otherwise the move may instead feed a drag of the long-pressed pointer, whose stroke is
        // replaced by adjustRepeatPointer's result.
        if (locked || boundsRect == null || getStroke(primaryPointerId) == null) {
            if ((dragEnabled) && getStroke(longPressPointerId) != null) {
                GestureNode longPressPointer = getStroke(longPressPointerId);
                int pointerId = longPressPointerId;
                // The end position is read but not used.
                longPressPointer.getEndX();
                float localY = longPressPointer.getEndY() - getOffsetY();
                setStroke(pointerId, adjustRepeatPointer(longPressPointer));
            }
        } else {
            GestureNode pointer = getStroke(primaryPointerId);
            handleOutsideBounds(pointer, boundsRect);
        }
        return true;
    }
    /**
     * Once the stroke's end leaves the rectangle, the first exit direction is latched and the
     * payload and any hold are dropped. For the four swipe directions, the latch flag and the tap
     * reset are cleared as well; TAP returns before that.
     */
    private void handleOutsideBounds(GestureNode gestureNode, RectF rectF) {
        outsideBounds = !containsPointF(gestureNode.getEndX(), gestureNode.getEndY(), boundsRect);
        if (outsideBounds) {
            if (!hasDirection()) {
                // Passes inverted as false, whereas resolveGesture passes isInverted().
                swipeDirection = directionOf(gestureNode.getDirectionX(), gestureNode.getDirectionY(), false);
            }
            setPayload(null);
            cancelHoldCallbacks();
            switch (swipeDirection) {
                case LEFT:
                    float leftEdge = rectF.left;
                    break;
                case RIGHT:
                    float rightEdge = rectF.right;
                    break;
                case UP:
                    float topEdge = rectF.top;
                    break;
                case DOWN:
                    float bottomEdge = rectF.bottom;
                    break;
                default:
                    return;
            }
            swipeLatched = false;
            cancelTapCallbacks();
        } else return;
    }
    private boolean handleUp(int pointerIndex, MotionEvent motionEvent) {
        GestureNode pointer = getStroke(pointerIndex);
        // Point type 3 marks the lift, where moves add type 1.
        pointer.addPoint(new TouchPoint(3, toLocalX(motionEvent.getX(motionEvent.getActionIndex())), toRawY(motionEvent.getY(motionEvent.getActionIndex())), motionEvent.getEventTime()));
        // Lifting the long-pressed pointer stops its pending hold or repeat before the subclass is
        // told of the release.
        if (pointer.getIndex() == longPressPointerId) {
            cancelHoldCallbacks();
            onPointerHeldRelease(pointer);
        }
        if (pointer.getIndex() == primaryPointerId) {
            ignoreTouch = false;
        }
        // Once a repeat tick has locked the gesture, swipe recognition is skipped for every later
        // lift.
        if (!locked && !ignoreTouch) {
            gestureConsumed = isInHitRects(getBoundsRect())|| gestureConsumed;
            if (!gestureConsumed && !pointer.isEnded()) {
                // With lifted set to false, processPointerList descends only into ended roots and
                // finishes the other nodes without reporting them.
                processPointerList(process(pointer, getSwipeThreshold(), isInverted()), false);
            }
        }
        // The stroke leaves its slot only after processing. When the count drops to zero, holds
        // are cancelled and the subclass receives the last node.
        GestureNode lifted = onPointerRemoved(pointer);
        if (activePointers == 0) {
            cancelHoldCallbacks();
            onLastPointerUp(lifted);
        }
        return true;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean result = false;
        if (motionEvent == null) {
            result = true;
        } else {
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    result = handleDown(getPointerId(motionEvent), motionEvent);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isSlotEmpty(getPointerId(motionEvent))) {
                        result = cancelGesture();
                        break;
                    }
                    result = handleMove(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (isSlotEmpty(getPointerId(motionEvent))) {
                        result = cancelGesture();
                        break;
                    }
                    result = handleUp(getPointerId(motionEvent), motionEvent);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    result = cancelGesture();
                    break;
                default:
                    // Any other action goes to the view's own onTouchEvent, and that result is
                    // returned.
                    result = view.onTouchEvent(motionEvent);
                    break;
            }
        }
        return result;
    }
    /**
     * clearPointers runs at the start of every call, recursive ones included. An ended root passes
     * its children down, after onPointerHeld if it never moved. Other nodes are reported and
     * reprocessed only when lifted is true, and each node in the list is finished after its
     * branch.
     */
    private void processPointerList(List<GestureNode> pointerList, boolean lifted) {
        clearPointers();
        for (int i = 0; i < pointerList.size(); i++) {
            GestureNode processed = pointerList.get(i);
            if (processed.isRoot() && processed.isEnded()) {
                if (!processed.isMoving()) {
                    onPointerHeld(processed);
                }
                processPointerList(processed.takeChildren(), lifted);
            } else {
                if (lifted) {
                    buildReport(processed);
                    processPointerList(process(processed, getSwipeThreshold(), isInverted()), lifted);
                }
            }
            processed.finish();
        }
    }
    /**
     * Reports the pointer and all its descendants, then handles the root: an ended root only
     * passes on its children, while an open root is ended and run through process first. Nothing
     * more happens when the pointer is its own root.
     */
    protected final void releasePointer(GestureNode pointer) {
        if (pointer != null) {
            reportTree(pointer);
            GestureNode root = pointer.getRoot();
            if (!root.equals(pointer)) {
                if (root.isEnded()) {
                    processPointerList(root.takeChildren(), true);
                } else {
                    root.end();
                    processPointerList(process(root, getSwipeThreshold(), isInverted()), true);
                }
            }
        }
    }
    protected final void reportAll(List<GestureNode> pointers) {
        for (GestureNode pointer : pointers) {
            reportTree(pointer);
        }
    }
    /**
     * Pre-order walk: each node is reported before its children, which come from takeChildren.
     */
    private void reportTree(GestureNode pointer) {
        if (pointer != null) {
            buildReport(pointer);
            reportAll(pointer.takeChildren());
        }
    }
    /**
     * Only an unconsumed two-finger gesture can resolve, and both pointers must fall in the same
     * class. Two taps give TAP and two LEFT moves give LEFT, if allowed; LEFT with UP, or a tap
     * with a swipe, gives UNDEFINED.
     */
    protected final Direction resolveGesture(GestureNode[] pointers) {
        if (activePointers != 2 || gestureConsumed) {
            return Direction.UNDEFINED;
        }
        int up = 0;
        int down = 0;
        int left = 0;
        int right = 0;
        int tap = 0;
        Direction result = Direction.UNDEFINED;
        for (int i = 0; i < activePointers; i++) {
            GestureNode pointer = pointers[i];
            if (pointer == null) {
                return Direction.UNDEFINED;
            }
            Direction direction = directionOf(pointer.getDirectionX(), pointer.getDirectionY(), isInverted());
            // isWithinTap is checked before the direction is used, so a short move counts as a tap
            // whatever directionOf returned.
            if (isWithinTap(pointer, direction, pointer.getLength(), 1.0F)) {
                if (++tap == 2 && isDirectionAllowed(Direction.TAP)) {
                    result = Direction.TAP;
                }
            } else {
                switch (direction) {
                    case RIGHT:
                        if (++right == 2 && isDirectionAllowed(direction)) {
                            result = direction;
                        }
                        break;
                    case LEFT:
                        if (++left == 2 && isDirectionAllowed(direction)) {
                            result = direction;
                        }
                        break;
                    case DOWN:
                        if (++down == 2 && isDirectionAllowed(direction)) {
                            result = direction;
                        }
                        break;
                    case UP:
                        if (++up == 2 && isDirectionAllowed(direction)) {
                            result = direction;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    protected abstract void buildReport(GestureNode pointer);

    protected abstract float getSwipeScale();

    protected abstract float getOffsetY();

    /**
     * x needs no shift, while y moves by getOffsetY. With an offset of 40, toRawY(100) gives 140
     * and toLocalY(140) gives 100 again.
     */
    private float toLocalX(float f) {
        return 0.0f + f;
    }

    protected final float passX(float f) {
        return f;
    }

    protected final float toLocalY(float y) {
        return y - getOffsetY();
    }

    private float toRawY(float y) {
        return getOffsetY() + y;
    }

    protected abstract boolean usesHitAreas();

    protected abstract RectF[] getHitAreas();
    protected abstract boolean shouldResetBounds(GestureNode gestureNode);
    protected abstract Object getTargetKey(float x, float y);

    protected abstract GestureNode adjustRepeatPointer(GestureNode pointer);

    /**
     * Zero movement on both axes is TAP. Horizontal wins only when strictly larger, so (2, 2)
     * gives UP. With inverted false, x = -3, y = 2 gives RIGHT; with inverted true it gives LEFT.
     * Negative y is always DOWN.
     */
    public static Direction directionOf(float x, float y, boolean inverted) {
        if (Math.abs(x) + Math.abs(y) == 0.0f) {
            return Direction.TAP;
        }
        return Math.abs(x) > Math.abs(y) ? inverted ? x < 0.0f ? Direction.LEFT : Direction.RIGHT : x < 0.0f ? Direction.RIGHT : Direction.LEFT : y < 0.0f ? Direction.DOWN : Direction.UP;
    }

    // Only the first rectangle is tested.
    private static boolean containsPointF(float x, float y, RectF... rects) {
        RectF rect = rects[0];
        // Edges are inclusive: for a rectangle from (0, 0) to (10, 10), the point (10, 5) is
        // inside.
        return rect.left <= x && rect.top <= y && rect.right >= x && rect.bottom >= y;
    }

    /**
     * Unlike containsPointF, every rectangle is tried; a null or empty array gives false.
     */
    private static boolean containsPoint(int x, int y, Rect... rects) {
        if (rects != null) {
            for (Rect rect : rects) {
                if (rect.left <= x && rect.top <= y && rect.right >= x && rect.bottom >= y) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the candidate at the greatest distance from point, keeping the first on ties, and
     * returns start when the list is empty or every distance is zero. With distances 3, 5 and 5,
     * the second candidate is returned.
     */
    public static TouchPoint findClosest(TouchPoint point, TouchPoint start, List<TouchPoint> candidates) {
        TouchPoint largest = start;
        double largestDistance = 0.0;
        for (TouchPoint candidate : candidates) {
            double distance = MathUtils.distanceBetween(point, candidate);
            if (distance > largestDistance) {
                largest = candidate;
                largestDistance = distance;
            }
        }
        return largest;
    }
}
