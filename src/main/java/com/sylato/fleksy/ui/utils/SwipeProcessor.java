/*
 * Turns a touch gesture node into a list of output strokes and keeps up to ten of them in fixed
 * slots. process sends ended or short strokes to tap output. Longer strokes go through the
 * inherited analyzeStroke: flagged results become one or two tap nodes, and unflagged ones keep
 * their direction. Per-direction length limits come from setDimensions, which also fills the
 * parent's thresholds, so it must run before process. The lastTime and lastWasTap fields link
 * successive process calls to mark quick repeats.
 */
package com.sylato.fleksy.ui.utils;

import com.sylato.fleksy.api.TouchPoint;
import com.sylato.fleksy.ui.utils.TouchGestureHandler.Direction;
import com.sylato.fleksy.utils.GestureNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class SwipeProcessor extends SwipeAnalyzer {
    /**
     * Maximum length per direction for a stroke to count as a tap at scale 1; a direction with no
     * entry always passes.
     */
    private final HashMap<Direction, Float> directionThresholds = new HashMap();
    private final GestureNode[] touches;
    private Object payload;
    private long lastTime = 0L;
    private int slotCount;
    private boolean lastWasTap = false;
    private boolean fourWay = false;

    public SwipeProcessor(boolean eightClasses, float tolerance) {
        super(tolerance);
        // With this flag set, all four directions get the same limit and the parent uses its
        // alternate length set.
        this.fourWay = eightClasses;
        // Slot indices run from 0 to 9; setStroke and getStroke ignore indices outside that range.
        this.touches = new GestureNode[10];
    }

    /**
     * With the flag clear and height 600, UP allows 120 and the other directions allow 60; with it
     * set, all four allow 50.
     */
    public final void setDimensions(float width, float height) {
        if (!this.directionThresholds.isEmpty()) {
            this.directionThresholds.clear();
        }

        if (this.fourWay) {
            this.directionThresholds.put(Direction.UP, height / 12.0F);
            this.directionThresholds.put(Direction.DOWN, height / 12.0F);
            this.directionThresholds.put(Direction.RIGHT, height / 12.0F);
            this.directionThresholds.put(Direction.LEFT, height / 12.0F);
        } else {
            this.directionThresholds.put(Direction.UP, height / 5.0F);
            this.directionThresholds.put(Direction.DOWN, height / 10.0F);
            this.directionThresholds.put(Direction.RIGHT, height / 10.0F);
            this.directionThresholds.put(Direction.LEFT, height / 10.0F);
        }

        this.setSize(width, height, this.fourWay);
    }

    protected final void clearStrokes() {
        for (int i = 0; i < 10; ++i) {
            this.touches[i] = null;
        }

    }

    /**
     * Has no range check, so an id outside 0 to 9 throws ArrayIndexOutOfBoundsException.
     */
    protected final boolean isSlotEmpty(int id) {
        return this.touches[id] == null;
    }

    private static boolean isInvalidIndex(int i) {
        return i < 0 || i >= 10;
    }

    /**
     * Scans from slot 9 down, returning the occupied slot with the highest index, or null when all
     * are empty.
     */
    protected final GestureNode getLastStroke() {
        for (int i = 9; i >= 0; --i) {
            if (this.touches[i] != null) {
                return this.touches[i];
            }
        }

        return null;
    }

    public final GestureNode getStroke(int i) {
        return isInvalidIndex(i) ? null : this.touches[i];
    }

    protected final void setStroke(int i, GestureNode n) {
        if (!isInvalidIndex(i)) {
            this.touches[i] = n;
        }

    }

    protected final Object getPayload() {
        return this.payload;
    }

    protected final void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Returns the backing array itself, so writes through it change the stored slots.
     */
    protected final GestureNode[] getStrokes() {
        return this.touches;
    }

    protected final List<GestureNode> process(GestureNode tNode, float scale, boolean ignoreX) {
        List output;
        if (tNode.isEnded()) {
            output = this.buildStrokeList(tNode, false);
        } else {
            Direction dir = TouchGestureHandler.directionOf(tNode.getDirectionX(), tNode.getDirectionY(), ignoreX);
            // A stroke counts as quick when it starts less than the subclass tap window after the
            // previous stroke's end. lastTime is updated on every non-ended stroke, whatever the
            // outcome.
            boolean quick = tNode.getStartTime() - this.lastTime < (long) this.getTapWindow(tNode);
            this.lastTime = tNode.getEndTime();
            // A quick stroke is locked only when the previous processed stroke ended as a tap.
            tNode.setLocked(quick && this.lastWasTap);
            if (this.isWithinTap(tNode, dir, tNode.getLength(), scale)) {
                tNode.setPhase(Direction.TAP);
                this.lastWasTap = true;
                output = this.buildStrokeList(tNode, false);
            } else {
                GestureNode analyzed = this.analyzeStroke(tNode);
                if (analyzed.isFlagged()) {
                    // The stroke is split into two taps when the subclass reports a flick whose
                    // length exceeds the threshold at scale 1, not at the passed scale.
                    boolean split = this.isFlick(analyzed) && !this.isWithinThreshold(analyzed.getLength(), dir, 1.0F);
                    output = this.buildStrokeList(analyzed, split);
                } else {
                    // An unflagged stroke keeps its direction as its phase and is returned alone;
                    // the subclass decides whether it counts as a tap for the next quick-repeat
                    // check.
                    analyzed.setPhase(dir);
                    this.lastWasTap = this.isTapAccepted(analyzed);
                    analyzed.end();
                    ArrayList output1 = new ArrayList();
                    output = output1;
                    output1.add(analyzed);
                }
            }
        }

        return output;
    }

    /**
     * The same quick-repeat test process performs inline, including the lastTime update.
     */
    private boolean isQuickRepeat(GestureNode n) {
        boolean quick = n.getStartTime() - this.lastTime < (long) this.getTapWindow(n);
        this.lastTime = n.getEndTime();
        return quick && this.lastWasTap;
    }

    /**
     * True when the length is within the direction's threshold or the direction is UNDEFINED;
     * otherwise the subclass decides.
     */
    protected final boolean isWithinTap(GestureNode tNode, Direction dir, double length, float scale) {
        return !this.isWithinThreshold(length, dir, scale) && dir != Direction.UNDEFINED ? this.matchesDirection(tNode, dir) : true;
    }

    /**
     * The threshold is scaled by scale: UP at 120 with scale 1.5 allows up to 180.
     */
    private boolean isWithinThreshold(double length, Direction direction, float scale) {
        return !this.directionThresholds.containsKey(direction) ? true : length <= (double) ((Float) this.directionThresholds.get(direction) * scale);
    }

    /**
     * The new tap nodes come first in the result. Children of the original stroke go to its parent
     * when it had one; otherwise they are appended after the taps.
     */
    private List<GestureNode> buildStrokeList(GestureNode stroke, boolean split) {
        ArrayList newStrokes = new ArrayList();
        GestureNode parent = stroke.detachFromParent();
        TouchPoint first = stroke.getFirstPoint();
        newStrokes.add(createStroke(first, stroke, parent, split));
        if (split) {
            // For a split, the second tap sits at whatever point findClosest picks from the first
            // point, the last point and the point list.
            TouchPoint second = TouchGestureHandler.findClosest(first, stroke.getLastPoint(), stroke.getPoints());
            newStrokes.add(createStroke(second, stroke, parent, split));
        }

        appendStroke(parent, stroke, newStrokes);
        return newStrokes;
    }

    private static GestureNode createStroke(TouchPoint touch, GestureNode stroke, GestureNode parent, boolean split) {
        // The new node copies the tag, index and parent of the original stroke but takes its
        // position and time from the chosen point.
        GestureNode newStroke = new GestureNode(stroke.getTag(), stroke.getIndex(), touch.x, touch.y, touch.getTime(), parent);
        newStroke.setPhase(Direction.TAP);
        newStroke.end();
        newStroke.setFlagged(split);
        newStroke.setMoving(stroke.isMoving());
        return newStroke;
    }

    private static void appendStroke(GestureNode parent, GestureNode stroke, List<GestureNode> output) {
        if (parent != null) {
            parent.adoptChildren(stroke);
        } else {
            Iterator children = stroke.takeChildren().iterator();

            while (children.hasNext()) {
                GestureNode next = (GestureNode) children.next();
                output.add(next);
            }
        }

    }

    /**
     * Consulted only for strokes that are longer than their direction limit and not UNDEFINED;
     * true makes them taps.
     */
    protected abstract boolean matchesDirection(GestureNode tNode, Direction dir);

    protected abstract boolean isFlick(GestureNode gNode);

    protected abstract boolean isTapAccepted(GestureNode gNode);

    /**
     * Compared against start-time differences, so it must use the same time units as GestureNode.
     */
    protected abstract int getTapWindow(GestureNode gNode);

    protected abstract boolean isBusy();

    protected abstract float getScaleFactor();
}
