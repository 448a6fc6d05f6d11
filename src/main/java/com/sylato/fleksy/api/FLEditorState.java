package com.sylato.fleksy.api;

/**
 * Snapshot of the focused editor that the engine asks for through onRequestEditorState: the text
 * around the cursor and the selection, in editor positions.
 */
public class FLEditorState
{
    public String textBeforeCursor;
    public String selectedText;
    public String textAfterCursor;
    public int selectionStart;
    public int selectionEnd;

    public FLEditorState(String textBeforeCursor, String selectedText, String textAfterCursor, int selectionStart, int selectionEnd)
    {
        this.textBeforeCursor = textBeforeCursor;
        this.selectedText = selectedText;
        this.textAfterCursor = textAfterCursor;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
    }

    public String getText()
    {
        return textBeforeCursor + selectedText + textAfterCursor;
    }
}
