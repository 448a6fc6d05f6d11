package com.sylato.fleksy.standin;

import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.Shortcut;
import com.sylato.fleksy.api.TempKeyboardOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the natives of FleksyAPI (library "Fleksy", not served): each call goes to the one
 * process-wide StandInEngine. Natives not listed here keep Robolectric's default (no effect).
 */
@Implements(FleksyAPI.class)
public class ShadowFleksyAPI {

    private static StandInEngine engine() {
        return StandInEngine.get();
    }

    @Implementation
    protected void setResourceFile(String resourceFilePath, String languageCode) {
        engine().setResourceFile(resourceFilePath);
    }

    @Implementation
    protected void setResourceFLFile(FileDescriptor fileDescriptor, long offset, long length, String languageCode) {
        engine().setResourceFd(fileDescriptor, offset, length);
    }

    @Implementation
    protected void loadResources() throws IOException {
        engine().loadResources();
    }

    @Implementation
    protected String getLanguagePackVersion(String resourceFilePath) {
        try {
            return StandInEngine.header(StandInEngine.readLines(resourceFilePath), "version");
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected String getLanguagePackVersionFD(FileDescriptor fileDescriptor, long offset, long length) {
        try {
            return StandInEngine.header(StandInEngine.readLines(fileDescriptor, offset, length), "version");
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected boolean isValidLanguagePack(String resourceFilePath) {
        return StandInEngine.isValidPack(resourceFilePath);
    }

    /** The pack's layouts, then "*" and the default (the first one) unless the header marks one. */
    private static String[] layouts(List<String> lines) {
        String names = StandInEngine.header(lines, "layouts");
        names = names != null ? names : "QWERTY";
        return (names.contains("*") ? names : names + ",*" + names.split(",")[0]).split(",");
    }

    @Implementation
    protected String[] getKeyboardNamesPath(String resourceFilePath) {
        try {
            return layouts(StandInEngine.readLines(resourceFilePath));
        } catch (IOException e) {
            return engine().getPackLayouts();
        }
    }

    @Implementation
    protected String[] getKeyboardNamesPath(String resourceFilePath, boolean legacy) {
        return getKeyboardNamesPath(resourceFilePath);
    }

    @Implementation
    protected String[] getKeyboardNamesFD(FileDescriptor fileDescriptor, long offset, long length) {
        try {
            return layouts(StandInEngine.readLines(fileDescriptor, offset, length));
        } catch (IOException e) {
            return new String[]{"QWERTY"};
        }
    }

    @Implementation
    protected String[] getKeyboardNamesFD(FileDescriptor fileDescriptor, long offset, long length, boolean legacy) {
        return getKeyboardNamesFD(fileDescriptor, offset, length);
    }

    @Implementation
    protected String getBuildTag() {
        return "stand-in engine";
    }

    @Implementation
    protected void setSettings(String[] keys, Object[] values) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            if ("externalKeyboardSize".equals(keys[i]) && values[i] instanceof double[]) {
                double[] size = (double[]) values[i];
                engine().setSize((float) size[0], (float) size[1]);
            } else if ("doubleSpaceTapAddsPunct".equals(keys[i]) && values[i] instanceof Boolean) {
                engine().setDoubleSpacePunctuation((Boolean) values[i]);
            } else if ("keyboardName".equals(keys[i]) && values[i] instanceof String) {
                engine().setLayout((String) values[i]);
            }
        }
    }

    @Implementation
    protected void setPlatformKeyboardSize(float width, float height) {
        engine().setSize(width, height);
    }

    @Implementation
    protected int getRowCount(int keyboard) {
        return engine().getRowCount(keyboard);
    }

    @Implementation
    protected FLKey[] getKeyPointsArrayForKeyboard(int keyboard) {
        return engine().getKeys(keyboard);
    }

    @Implementation
    protected FLKey getNearestKey(float pointX, float pointY, int keyboard) {
        return engine().nearestKey(pointX, pointY, keyboard);
    }

    @Implementation
    protected int getActiveKeyboardID() {
        return engine().getActiveKeyboard();
    }

    @Implementation
    protected boolean setActiveKeyboard(int keyboard, boolean crossAnimation) {
        engine().setActiveKeyboard(keyboard);
        return true;
    }

    @Implementation
    protected boolean createTemporaryKeyboard(float pointX, float pointY, String[] labels, TempKeyboardOptions options) {
        return engine().createTemporaryKeyboard(pointX, pointY, labels, options);
    }

    @Implementation
    protected boolean doesLangUseCaps() {
        return true;
    }

    @Implementation
    protected int getCapitalizationMode() {
        return engine().getCapitalizationMode();
    }

    @Implementation
    protected void setCapitalizationMode(int capitalizationMode) {
        engine().setCapitalizationMode(capitalizationMode);
    }

    @Implementation
    protected boolean isShifted() {
        return engine().isShifted();
    }

    @Implementation
    protected void toggleShift() {
        engine().toggleShift();
    }

    @Implementation
    protected int getFieldAction() {
        return engine().getFieldAction();
    }

    @Implementation
    protected void setFieldAction(int action) {
        engine().setFieldAction(action);
    }

    @Implementation
    protected void startTypingSession(boolean isFieldTransition) {
        engine().startSession();
    }

    @Implementation
    protected void endTypingSession() {
        engine().endSession();
    }

    @Implementation
    protected void cursorSelectionChanged(int cursorLocation, int selectionLength) {
        engine().selectionChanged(cursorLocation, selectionLength);
    }

    @Implementation
    protected void sendTap(float pointX, float pointY, long timeMillis) {
        engine().tap(pointX, pointY);
    }

    @Implementation
    protected void sendTap(float pointX, float pointY, long timeMillis, int eventKeyType, String keyStr) {
        engine().tap(pointX, pointY);
    }

    @Implementation
    protected void space(float pointX) {
        engine().space();
    }

    @Implementation
    protected void swipeRight() {
        engine().space();
    }

    @Implementation
    protected void enter() {
        engine().enter();
    }

    @Implementation
    protected void enter(float pointX) {
        engine().enter();
    }

    @Implementation
    protected void backspace(float pointX) {
        engine().deleteWord();
    }

    @Implementation
    protected void nextSuggestion() {
        engine().moveSuggestion(1);
    }

    @Implementation
    protected void nextSuggestion(float pointX) {
        engine().moveSuggestion(1);
    }

    @Implementation
    protected void previousSuggestion() {
        engine().moveSuggestion(-1);
    }

    @Implementation
    protected void previousSuggestion(float pointX) {
        engine().moveSuggestion(-1);
    }

    @Implementation
    protected void sendCharacter(String character) {
        engine().character(character);
    }

    @Implementation
    protected void sendCharacterEmoji(String emoji) {
        engine().character(emoji);
    }

    @Implementation
    protected void sendNextWordPredictionCandidate(String candidate) {
        engine().character(candidate + " ");
    }

    @Implementation
    protected void sendJapaneseCandidate(String candidate) {
        engine().character(candidate);
    }

    @Implementation
    protected void addWordsToDictionary(String words) {
        engine().addWords(words);
    }

    @Implementation
    protected void removeWordsFromDictionary(String words) {
        engine().removeWords(words);
    }

    @Implementation
    protected void addWordToDictionary(String word) {
        engine().addWords(word);
    }

    @Implementation
    protected void removeWordFromDictionary(String word) {
        engine().removeWords(word);
    }

    /**
     * The stand-in's dictionary image is the word list itself, one word a line.
     */
    @Implementation
    protected byte[] dawgByteArrayForWords(String words) {
        return words == null ? null : words.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void setUserDictionaryDawg(byte[] dawg) {
        engine().setUserWords(new String(dawg, StandardCharsets.UTF_8));
    }

    @Implementation
    protected int getDictionaryWordType(String word) {
        return engine().isUserWord(word) ? 1 : 0;
    }

    @Implementation
    protected String[] getWordsInTemporaryDictionary() {
        return engine().getTemporaryWords();
    }

    @Implementation
    protected void addWordShortcuts(Shortcut[] inputShortcuts) {
        for (Shortcut shortcut : inputShortcuts) {
            engine().setShortcut(shortcut.getKey(), shortcut.getValue(), true);
        }
    }

    @Implementation
    protected void removeWordShortcuts(Shortcut[] inputShortcuts) {
        for (Shortcut shortcut : inputShortcuts) {
            engine().setShortcut(shortcut.getKey(), shortcut.getValue(), false);
        }
    }

    @Implementation
    protected String getHighlightsSuggestionsForText(String text) {
        return engine().highlightsFor(text);
    }

    /**
     * The stand-in's layouts have cased letters and no separate shift keyboard.
     */
    @Implementation
    protected int getNumShiftKeyboards() {
        return 0;
    }
}
