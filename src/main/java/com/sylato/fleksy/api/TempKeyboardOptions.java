package com.sylato.fleksy.api;

/**
 * Options for createTemporaryKeyboard, the popup keyboard of a long-pressed key.
 */
public class TempKeyboardOptions
{
    public boolean alternateButtons;
    public boolean showOnSameRow;
    public boolean hideTempKeyboardButtons;
    public float verticalOffset;
    public int originIndex;
}
