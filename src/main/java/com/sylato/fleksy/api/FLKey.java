package com.sylato.fleksy.api;

/**
 * Key returned by getNearestKey and getKeyPointsArrayForKeyboard; all fields are public and
 * mutable.
 */
public class FLKey
{
    public FLKey( String label, float x, float y, int position, int buttonType )
    { 
        this.x = x;
        this.y = y;
        this.position = position;
        this.label = label;
        this.buttonType = buttonType;
    }

    public int position;
    public String label;
    public float x;
    public float y;
    public int buttonType;
}
