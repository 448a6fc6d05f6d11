package com.sylato.fleksy.api;

/**
 * Base class for engine callbacks. Only the three abstract hooks must be overridden; all the
 * others do nothing by default.
 */
public abstract class FleksyListenerInterface
{
    /**
     * Create an instance of communication to the engine.
     * @param libraryPath path of the native library, or null to load the default "Fleksy" library
     * @param loadNative whether the native library should be loaded
     */
    public FleksyListenerInterface(String libraryPath, boolean loadNative)
    {
        if(loadNative)
        {
            if(libraryPath == null)
            {
                System.loadLibrary("Fleksy");
            }
            else
            {
                System.load(libraryPath);
            }
        }

        // This runs even when loadNative is false. In that case the library must already be
        // loaded, or Init() throws UnsatisfiedLinkError.
        Init();
    }

    public abstract void  onSetComposingRegion(int startPosition, int length);
    public abstract void onSetComposingText(String passedString);
    public abstract void  onChangeSelection(int newStart, int newEnd);
    public void onBeginBatchEdit(){}
    public void onEndBatchEdit(){}
    public void onSpeak(String word){}
    public void onLanguageButtonPress(){}
    public void onCaseChanged(boolean upper){}
    public void onCapitalizationModeChanged(int mode){}
    public void onReceiveSuggestions(String[] suggestions, int count, int suggestionType){}
    public void onSelectedSuggestionChanged(int newIndex){}
    public void onMessageReceived(int arg1, String arg2){}
    public void onDictionaryModified(int type, String passedInput){}
    public void onChangeKeyboardLayout(int layoutID){}
    /**
     * The default reports no text before the cursor.
     */
    public String onRequestTextBeforeCursor(int length) { return "";}
    public abstract FLEditorState onRequestEditorState();

    public native void Init();
}
