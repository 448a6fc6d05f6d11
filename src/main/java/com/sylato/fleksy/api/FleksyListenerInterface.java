/*
 * Base class for receiving engine callbacks. Constructing it may load the native library and then
 * always calls the native Init. Subclasses must implement the four abstract methods for composing
 * region, composing text, selection and editor state. The other methods are hooks whose defaults
 * do nothing or return a fixed value, so a subclass overrides only what it needs.
 */
package com.sylato.fleksy.api;

public abstract class FleksyListenerInterface
{
    /**
     * Create an instance of communication to the engine.
     * @param libraryPath path of the native library, or null to load the default "Fleksy" library
     * @param loadNative whether the native library should be loaded
     */
    public FleksyListenerInterface(String libraryPath, boolean loadNative)
    {
        // When loadNative is false, nothing is loaded here but Init is still called, so the
        // library must already be loaded in this process or Init throws UnsatisfiedLinkError.
        if(loadNative)
        {
            if(libraryPath == null)
            {
                // Resolves the platform file name from the bare library name, such as libFleksy.so
                // on Android, and searches the library path.
                System.loadLibrary("Fleksy");
            }
            else
            {
                // System.load needs a full path to the library file, not a bare name.
                System.load(libraryPath);
            }
        }

        // Runs inside the base constructor, before any subclass constructor body, so subclass
        // fields are not yet set while Init executes.
        Init();
    }

    public abstract void  onSetComposingRegion(int startPosition, int length);
    public abstract void onSetComposingText(String passedString, int cursor);
    public abstract void  onChangeSelection(int newStart, int newEnd);
    public void onBeginBatchEdit(){}
    public void onEndBatchEdit(){}
    public void onSpeak(String word){}
    public void onLanguageButtonPress(boolean direction){}
    public void onCaseChanged(boolean upper){}
    public void onCapitalizationModeChanged(int mode){}
    public void onReceiveSuggestions(String[] suggestions, int count, int suggestionType){}
    public void onSelectedSuggestionChanged(int newIndex){}
    public void onMessageReceived(int arg1, String arg2){}
    public void onDictionaryModified(int type, String passedInput){}
    public void onChangeKeyboardLayout(int layoutID){}
    public String onRequestTextBeforeCursor(int length) { return "";}
    public abstract FLEditorState onRequestEditorState();
    public void onReceiveSuggestions2D(String[][] suggestions){}
    public void onReceiveNextWordPredictions(String[] nextWordPredictions){}
    public void onReceiveHighlightsSuggestions(String eventsJson){}
    public void onChangeButtonType(int src, int dest){}
    public boolean onButtonPressed(int key, int event){ return false; }
    public void onUpdateKeyboardUI(){}
    public void onReportNoiseEstimation(String mode, double x, double y){}
    public void onReportCorrectionCounts(String mode, int none, int missed, int hasCVB, int eliminated,
                                         int transposition, int missingTap, int createdByTC){}
    /**
     * These methods form a key-value store. Without overrides, put calls are dropped, containsKey
     * is false and each getter hands back its defaultValue.
     */
    public void putString(String key, String value){}
    public String getString(String key, String defaultValue){ return defaultValue; }
    public void putInt(String key, int value){}
    public int getInt(String key, int defaultValue){ return defaultValue; }
    public void putFloat(String key, float value){}
    public float getFloat(String key, float defaultValue){ return defaultValue; }
    public void putBoolean(String key, boolean value){}
    public boolean getBoolean(String key, boolean defaultValue){ return defaultValue; }
    public void putLong(String key, long value){}
    public long getLong(String key, long defaultValue){ return defaultValue; }
    public void removeKey(String key){}
    public boolean containsKey(String key){ return false; }
    public void onBeginPreferenceEdit(){}
    public void onEndPreferenceEdit(){}
    public String onDidBeginDataCollectionStream(long timestamp){ return null; }
    public void onAddBytesToDataCollectionStream(long timestamp, byte[] bytes){}
    public void onEndDataCollectionStream(long timestamp, boolean error, byte[] sha1, String endTrigger){}

    public native void Init();
}
