/*
 * Plain key description with public mutable fields: a position, a label, coordinates and a button
 * type, plus optional labels, weight, id, size, transparency and keyboard id.
 */
package com.sylato.fleksy.api;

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

    public FLKey( String[] labels, float x, float y, float weight, int buttonType, int id, float width, float height,
                  boolean isTransparent, int keyboardID )
    {
        // Takes the first entry as label, or null when labels is empty. Position is always 0 on
        // this path. A null labels array throws a NullPointerException.
        this(labels.length > 0 ? labels[0] : null, x, y, 0, buttonType);
        this.labels = labels;
        this.weight = weight;
        this.id = id;
        this.width = width;
        this.height = height;
        this.isTransparent = isTransparent;
        this.keyboardID = keyboardID;
    }

    public int position;
    public String label;
    public float x;
    public float y;
    public int buttonType;
    public String[] labels;
    public float weight;
    public int id;
    public float width;
    public float height;
    public boolean isTransparent;
    public int keyboardID;
}
