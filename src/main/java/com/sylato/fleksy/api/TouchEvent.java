/*
 * Records a touch position and, optionally, a pointer id and timestamp, in public mutable fields.
 */
package com.sylato.fleksy.api;

public final class TouchEvent {
    public float posX;
    public float posY;
    public int pointerId;
    public long timestamp;

    /**
     * pointerId and timestamp stay at their default of zero.
     */
    public TouchEvent(float posX, float posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public TouchEvent(int pointerId, float posX, float posY, long timestamp) {
        this.pointerId = pointerId;
        this.posX = posX;
        this.posY = posY;
        this.timestamp = timestamp;
    }
}
