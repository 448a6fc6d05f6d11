/*
 * Java side of the native text engine. Every method is declared native and has no Java body, so
 * each call goes straight into the loaded native library, and calling one before that library is
 * loaded throws UnsatisfiedLinkError. The methods cover resource loading, layout queries, taps,
 * swipes and suggestions, dictionary and shortcut edits, and engine settings. In the code shown,
 * EngineLoader first sets a resource through setResourceFile or setResourceFLFile and only then
 * calls loadResources. Several names are overloaded, so the argument list picks the native entry
 * point.
 */
package com.sylato.fleksy.api;

import java.io.FileDescriptor;

public class FleksyAPI
{
    public native void  makeSpaceForExternalButtons(boolean isPhone);
    public native boolean setSpaceBreaksEnabled(boolean enabled);
    public native boolean warmUpJet();
    public native boolean hideSpaceRow();
    public native boolean getRightToLeft();
    public native boolean isShifted();
    public native boolean doesLangUseCaps();

    public native int getActiveKeyboardID();
    public native int getFieldAction();
    public native int getNumShiftKeyboards();
    public native int getDictionaryWordType(String word);
    public native int getCapitalizationMode();
    public native int getCorrectionMode();

    public native void startTypingSession(boolean isFieldTransition);
    public native void startTypingSessionWithExtra(boolean isFieldTransition, 
                                                   int suggestionSelectedFromListIndex, 
                                                   int linesPerScreen, int linesPerPage, int suggestionsPerPage);
    public native void endTypingSession();
    /**
     * EngineLoader calls this after a resource setter, and treats any exception as a failed load
     * that is printed and not rethrown.
     */
    public native void loadResources();
    public native void processEventData(String eventData);
    
    public native void setFieldAction(int action);
    public native void setTextFieldType(int textFieldType);
    public native void setDataFileHeader(String header);
    public native void setIsCollectingData(boolean enabled);
    public native void setWritableDataDirectory(String resourceFolderPath);
    /**
     * EngineLoader passes an AssetFileDescriptor's descriptor, start offset and length, so the
     * resource can sit inside a larger packed file. It checks FileDescriptor.valid() before
     * calling.
     */
    public native void setResourceFLFile(FileDescriptor fileDescriptor, long offset, long length, String languageCode);
    /**
     * Path-based counterpart of setResourceFLFile, used by EngineLoader.loadResourceFile.
     */
    public native void setResourceFile(String resourceFilePath, String languageCode);
    public native void setAutoLearning(boolean turn);
    public native void setUseAllAccents(boolean enabled);
    public native void setKeyDistance2NE(float s, float l);
    public native void setKeyDistanceNE(float s, float l);
    public native void setRotationNE(float s, float l);
    public native void setIsTracking(boolean turn);
    public native void setVoiceFeedback(boolean value);
    public native void setCapitalizationMode(int capitalizationMode);
    public native void setDeleteMode(int deleteMode);
    public native void setPunctuationSpaceMode(int spaceMode);
    public native void setCorrectionMode(int correctionMode);
    public native void setPlatformKeyboardSize(float width, float height);
    public native void setInvertSwipeUpAndDown(boolean enabled);

    /**
     * Takes all words in one String, unlike the single-word addWordToDictionary and
     * removeWordFromDictionary further down.
     */
    public native void addWordsToDictionary(String words);
    public native void removeWordsFromDictionary(String words);
    
    public native void previousSuggestion(float x);
    public native void nextSuggestion(float x);
    
    public native void addWordShortcuts(Shortcut[] inputShortcuts);
    public native void removeWordShortcuts(Shortcut[] inputShortcuts);
    public native void cursorSelectionChanged(int cursorLocation, int selectionLength);
    
    /**
     * This overload also carries a key type and key string; the three-argument sendTap further
     * down omits them.
     */
    public native void sendTap(float pointX, float pointY, long timeMillis, int eventKeyType, String keyStr);
    public native FLKey getNearestKey(float pointX, float pointY, int keyboard);
    public native FLKey[] getKeyPointsArrayForKeyboard(int keyboard);
    public native boolean setActiveKeyboard(int keyboard, boolean crossAnimation);

    public native float[] getKeySizes(int keyboard);
    
    public native boolean onSwipe(float startX, float startY, float endX, float endY, float elapsedTimeMillis);
    public native void space(float pointX);
    public native void enter(float pointX);
    public native void toggleShift();
    public native void backspace(float pointX);
    public native String getBuildTag();
    
    /**
     * A descriptor plus offset and length select a region of an open file, the same triple that
     * setResourceFLFile takes. The path variants read from a file name instead, and both forms
     * have overloads with a legacy flag.
     */
    public native String[] getKeyboardNamesFD(FileDescriptor fileDescriptor, long offset, long length);
    public native String[] getKeyboardNamesPath(String resourceFilePath);
    public native String getLanguagePackVersionFD(FileDescriptor fileDescriptor, long offset, long length);
    public native String getLanguagePackVersion(String resourceFilePath);
    public native boolean isValidLanguagePack(String resourceFilePath);
    
    /**
     * Two overloads exist: this one builds from a layout string and id, the other from a point, a
     * labels array and TempKeyboardOptions.
     */
    public native boolean createTemporaryKeyboard(int secondsToLive, int keyToCapitalize, String layoutString,
                                                  int uniqueID);
    public native String[] getWordsInTemporaryDictionary();
    
    public native boolean certificateSignatureMatch(String path, String sequence, int value);

    public native String getHighlightsSuggestionsForText(String text);
    /**
     * Keys and values go in as two separate arrays, and the values are untyped Object entries.
     */
    public native void setSettings(String[] keys, Object[] values);
    public native int getRowCount(int keyboard);
    public native void sendTap(float pointX, float pointY, long timeMillis);
    public native void previousSuggestion();
    public native void nextSuggestion();
    public native void enter();
    public native void swipeRight();
    public native void sendCharacter(String character);
    public native void sendCharacterEmoji(String emoji);
    public native void sendNextWordPredictionCandidate(String candidate);
    public native void sendJapaneseCandidate(String candidate);
    public native boolean createTemporaryKeyboard(float pointX, float pointY, String[] labels, TempKeyboardOptions options);
    public native byte[] dawgByteArrayForWords(String words);
    public native void setUserDictionaryDawg(byte[] dawg);
    public native void addWordToDictionary(String word);
    public native void removeWordFromDictionary(String word);
    public native String[] getKeyboardNamesFD(FileDescriptor fileDescriptor, long offset, long length, boolean legacy);
    public native String[] getKeyboardNamesPath(String resourceFilePath, boolean legacy);
}
