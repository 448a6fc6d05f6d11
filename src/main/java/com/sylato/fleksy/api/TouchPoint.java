/*
 * Touch sample holding a position, an integer kind and a timestamp.
 */
package com.sylato.fleksy.api;

public final class TouchPoint {
    /**
     * Sets the kind to 0.
     */
    public final void clearKind(int kind) {
        this.kind = 0;
    }

    public final int getKind() {
        return this.kind;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Returns the same field as getTimestamp, just as getType returns the same field as getKind.
     */
    public final long getTime() {
        return this.timestamp;
    }

    public final int getType() {
        return this.kind;
    }

    public final void setType(int kind) {
        this.kind = kind;
    }

    /**
     * With this constructor, kind and timestamp stay at 0.
     */
    public TouchPoint(float x, float y) {
        super();
        this.x = x;
        this.y = y;
    }

    public TouchPoint(int kind, float startX, float startY, long timestamp) {
        super();
        this.kind = kind;
        this.x = startX;
        this.y = startY;
        this.timestamp = timestamp;
    }

    private int kind;
    public float x;
    public float y;
    private long timestamp;
}
