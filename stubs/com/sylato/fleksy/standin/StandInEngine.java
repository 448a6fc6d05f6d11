package com.sylato.fleksy.standin;

import com.sylato.fleksy.api.FLEditorState;
import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.api.FleksyListenerInterface;
import com.sylato.fleksy.api.TempKeyboardOptions;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native typing engine (library "Fleksy", not served): one state for the whole
 * process, reached through the Robolectric shadows of FleksyAPI and FleksyListenerInterface.
 * Taps go to the nearest key of a plain layout; letters build the word before the cursor through
 * the listener's composing callbacks; space, enter, backspace and shift act on the text;
 * suggestions come from the loaded word list and the words added to the dictionary. A committed
 * word sends its usage event, its highlight (if the pack names one for it) and the next-word
 * predictions: the words that followed it earlier in the text, then the pack's most frequent.
 *
 * A language pack is a UTF-8 word list, one word a line, most frequent first; lines starting
 * with '#' are headers: "#version=...", "#layouts=NAME,NAME" and, one a keyword,
 * "#highlight=KEYWORD SOURCE EMOJI..." (SOURCE: imoji, riffsy, featured or urx).
 */
public final class StandInEngine {

    public static final int ALPHA = 1;
    public static final int NUMBERS = 2;
    public static final int PHONE = 3;
    public static final int TEMPORARY = 13;

    private static final int MAX_SUGGESTIONS = 5;
    private static final int MAX_PREDICTIONS = 24;
    private static final String[][] ACCENTS = {
            {"a", "à", "á", "â", "ä", "å"}, {"e", "è", "é", "ê", "ë"}, {"i", "ì", "í", "î", "ï"},
            {"o", "ò", "ó", "ô", "ö"}, {"u", "ù", "ú", "û", "ü"}, {"c", "ç"}, {"n", "ñ"}, {"s", "ß"}};

    private static StandInEngine instance;

    public FleksyListenerInterface listener;

    private final List<String> words = new ArrayList<>();
    private final Set<String> userWords = new LinkedHashSet<>();
    private final Set<String> dictionaryImage = new LinkedHashSet<>();
    private final Map<String, String> shortcuts = new HashMap<>();
    private final Map<String, String> highlights = new HashMap<>();
    private final Set<String> temporaryWords = new LinkedHashSet<>();
    private final Map<Integer, FLKey[]> keyboards = new HashMap<>();
    private String packVersion;
    private String[] packLayouts = new String[]{"QWERTY"};
    private String resourcePath;
    private FileDescriptor resourceFd;
    private long resourceOffset;
    private long resourceLength;

    private float width = 480f;
    private float height = 320f;
    private String layout = "QWERTY";
    private int activeKeyboard = ALPHA;
    private int keyboardBeforeTemporary = ALPHA;
    private int capitalizationMode = 0;
    private boolean shifted;
    private int fieldAction;
    private boolean doubleSpacePunctuation = true;

    private String[] candidates = new String[0];
    private int selected;
    private int candidateStart = -1;
    private String candidateTail = "";
    private int expectedCursor = -1;

    public static synchronized StandInEngine get() {
        if (instance == null) {
            instance = new StandInEngine();
        }
        return instance;
    }

    // Pack loading

    public synchronized void setResourceFile(String path) {
        resourcePath = path;
        resourceFd = null;
    }

    public synchronized void setResourceFd(FileDescriptor fd, long offset, long length) {
        resourceFd = fd;
        resourceOffset = offset;
        resourceLength = length;
        resourcePath = null;
    }

    public synchronized void loadResources() throws IOException {
        List<String> lines = resourceFd != null ? readLines(resourceFd, resourceOffset, resourceLength) : readLines(resourcePath);
        words.clear();
        highlights.clear();
        packVersion = null;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#")) {
                readHeader(line);
            } else if (!line.isEmpty()) {
                words.add(line);
            }
        }
        keyboards.clear();
        activeKeyboard = ALPHA;
    }

    private void readHeader(String line) {
        if (line.startsWith("#version=")) {
            packVersion = line.substring("#version=".length()).trim();
        } else if (line.startsWith("#layouts=")) {
            packLayouts = line.substring("#layouts=".length()).trim().split(",");
        } else if (line.startsWith("#highlight=")) {
            String[] parts = line.substring("#highlight=".length()).trim().split(" +");
            StringBuilder emoji = new StringBuilder();
            for (int i = 2; i < parts.length; i++) {
                emoji.append(i > 2 ? "," : "").append(JSONObject.quote(parts[i]));
            }
            highlights.put(parts[0].toLowerCase(), "{\"keyword\":" + JSONObject.quote(parts[0]) + ","
                    + JSONObject.quote(parts[1]) + ":{},\"emoji\":[" + emoji + "]}");
        }
    }

    /**
     * The highlight of the first keyword in the text, "{}" when it names none.
     */
    public synchronized String highlightsFor(String text) {
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}']+")) {
            if (highlights.containsKey(word)) {
                return highlights.get(word);
            }
        }
        return "{}";
    }

    public static List<String> readLines(String path) throws IOException {
        if (path == null) {
            throw new IOException("No language pack set");
        }
        try (InputStream in = new FileInputStream(path)) {
            return readLines(in);
        }
    }

    public static List<String> readLines(FileDescriptor fd, long offset, long length) throws IOException {
        if (fd == null || !fd.valid()) {
            throw new IOException("Invalid language pack descriptor");
        }
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) length);
        long position = offset;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            if (read < 0) {
                break;
            }
            position += read;
        }
        return readLines(new ByteArrayInputStream(buffer.array(), 0, buffer.position()));
    }

    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        return lines;
    }

    public static String header(List<String> lines, String name) {
        for (String line : lines) {
            if (line.startsWith("#" + name + "=")) {
                return line.substring(name.length() + 2).trim();
            }
        }
        return null;
    }

    public static boolean isValidPack(String path) {
        try {
            return header(readLines(path), "version") != null;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized String getPackVersion() {
        return packVersion;
    }

    public synchronized String[] getPackLayouts() {
        return packLayouts.clone();
    }

    // Dictionary

    public synchronized void addWords(String text) {
        for (String word : splitWords(text)) {
            userWords.add(word);
        }
    }

    public synchronized void removeWords(String text) {
        for (String word : splitWords(text)) {
            userWords.remove(word);
        }
    }

    /**
     * The user dictionary image (setUserDictionaryDawg) replaces the previous image; words added
     * one by one are kept apart from it.
     */
    public synchronized void setUserWords(String text) {
        dictionaryImage.clear();
        dictionaryImage.addAll(splitWords(text));
    }

    public synchronized boolean isUserWord(String word) {
        return userWords.contains(word) || dictionaryImage.contains(word);
    }

    /**
     * Typed words found neither in the pack nor in the dictionary.
     */
    public synchronized String[] getTemporaryWords() {
        return temporaryWords.toArray(new String[0]);
    }

    private static List<String> splitWords(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String word : text.split("\n")) {
                word = word.trim();
                if (!word.isEmpty()) {
                    list.add(word);
                }
            }
        }
        return list;
    }

    public synchronized void setShortcut(String key, String value, boolean add) {
        if (add) {
            shortcuts.put(key, value);
        } else {
            shortcuts.remove(key);
        }
    }

    /**
     * The typed word first, then the words that start with it (user words first), keeping a
     * capital first letter.
     */
    private String[] suggestionsFor(String typed) {
        LinkedHashSet<String> found = new LinkedHashSet<>();
        found.add(typed);
        String prefix = typed.toLowerCase();
        boolean capital = Character.isUpperCase(typed.charAt(0));
        List<String> all = new ArrayList<>(userWords);
        all.addAll(dictionaryImage);
        all.addAll(words);
        for (String word : all) {
            if (found.size() >= MAX_SUGGESTIONS) {
                break;
            }
            if (word.toLowerCase().startsWith(prefix) && !word.equalsIgnoreCase(typed)) {
                found.add(capital ? Character.toUpperCase(word.charAt(0)) + word.substring(1) : word);
            }
        }
        return found.toArray(new String[0]);
    }

    // Layout

    public synchronized void setSize(float w, float h) {
        if (w > 0 && h > 0 && (w != width || h != height)) {
            width = w;
            height = h;
            FLKey[] temporary = keyboards.get(TEMPORARY);
            keyboards.clear();
            if (temporary != null) {
                keyboards.put(TEMPORARY, temporary);
            }
        }
    }

    /** The letter layout the keyboard chose ("AZERTY"; any other name gives QWERTY). */
    public synchronized void setLayout(String name) {
        if (!name.equals(layout)) {
            layout = name;
            keyboards.clear();
        }
    }

    public synchronized void setDoubleSpacePunctuation(boolean enabled) {
        doubleSpacePunctuation = enabled;
    }

    public synchronized FLKey[] getKeys(int keyboard) {
        FLKey[] keys = keyboards.get(keyboard);
        if (keys == null) {
            keys = buildKeyboard(keyboard);
            keyboards.put(keyboard, keys);
        }
        return keys;
    }

    public synchronized int getRowCount(int keyboard) {
        return keyboard == TEMPORARY ? 1 : 4;
    }

    private FLKey[] buildKeyboard(int keyboard) {
        String[][] rows;
        switch (keyboard) {
            case TEMPORARY:
                return new FLKey[0];
            case NUMBERS:
            case 14:
                rows = new String[][]{{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                        {"@", "#", "$", "%", "&", "-", "+", "(", ")"}, {"*", "\"", "'", ":", ";", "!", "?"}};
                break;
            case PHONE:
                rows = new String[][]{{"1", "2", "3", "+"}, {"4", "5", "6", "*"}, {"7", "8", "9", "#"}};
                break;
            case 4:
            case 6:
            case 7:
            case 15:
                rows = new String[][]{{"~", "`", "|", "•", "√", "π", "÷", "×", "{", "}"},
                        {"€", "£", "¥", "^", "°", "=", "[", "]", "\\"}, {"_", "<", ">", "/", "©", "®", "™"}};
                break;
            default:
                rows = "AZERTY".equals(layout) ? new String[][]{{"a", "z", "e", "r", "t", "y", "u", "i", "o", "p"},
                        {"q", "s", "d", "f", "g", "h", "j", "k", "l", "m"}, {"w", "x", "c", "v", "b", "n"}}
                        : new String[][]{{"q", "w", "e", "r", "t", "y", "u", "i", "o", "p"},
                        {"a", "s", "d", "f", "g", "h", "j", "k", "l"}, {"z", "x", "c", "v", "b", "n", "m"}};
                break;
        }
        List<FLKey> keys = new ArrayList<>();
        float rowHeight = height / 4f;
        float unit = width / 10f;
        int id = 0;
        for (int row = 0; row < 3; row++) {
            float x = (width - rows[row].length * unit) / 2f;
            float y = rowHeight * row + rowHeight / 2f;
            if (row == 2) {
                keys.add(new FLKey(new String[]{"\u21e7"}, unit * 0.75f, y, 1.5f, 2, id++, unit * 1.5f, rowHeight, false, keyboard));
                x = unit * 1.5f;
            }
            for (String label : rows[row]) {
                keys.add(new FLKey(labelsFor(label), x + unit / 2f, y, 1f, 1, id++, unit, rowHeight, false, keyboard));
                x += unit;
            }
            if (row == 2) {
                keys.add(new FLKey(new String[]{"\u232b"}, width - unit * 0.75f, y, 1.5f, 6, id++, unit * 1.5f, rowHeight, false, keyboard));
            }
        }
        float y = rowHeight * 3.5f;
        boolean letters = keyboard == ALPHA || keyboard == 0 || keyboard == 8;
        keys.add(new FLKey(new String[]{letters ? "123" : "abc"}, unit * 0.75f, y, 1.5f, letters ? 15 : 12, id++, unit * 1.5f, rowHeight, false, keyboard));
        keys.add(new FLKey(new String[]{","}, unit * 2f, y, 1f, 13, id++, unit, rowHeight, false, keyboard));
        keys.add(new FLKey(new String[]{" "}, unit * 5f, y, 5f, 5, id++, unit * 5f, rowHeight, false, keyboard));
        keys.add(new FLKey(new String[]{".", "!", ",", "?"}, unit * 8f, y, 1f, 14, id++, unit, rowHeight, false, keyboard));
        keys.add(new FLKey(new String[]{"\u21b5"}, width - unit * 0.75f, y, 1.5f, 3, id, unit * 1.5f, rowHeight, false, keyboard));
        return keys.toArray(new FLKey[0]);
    }

    private static String[] labelsFor(String label) {
        for (String[] accents : ACCENTS) {
            if (accents[0].equals(label)) {
                return accents.clone();
            }
        }
        return new String[]{label};
    }

    public synchronized FLKey nearestKey(float x, float y, int keyboard) {
        FLKey nearest = null;
        float best = Float.MAX_VALUE;
        for (FLKey key : getKeys(keyboard)) {
            float dx = key.x - x;
            float dy = key.y - y;
            float distance = dx * dx + dy * dy;
            if (distance < best) {
                best = distance;
                nearest = key;
            }
        }
        return nearest;
    }

    /**
     * Keyboard 13: one key for each label, in a row centred above the pressed key.
     */
    public synchronized boolean createTemporaryKeyboard(float x, float y, String[] labels, TempKeyboardOptions options) {
        if (labels == null || labels.length == 0) {
            return false;
        }
        float unit = width / 10f;
        float rowHeight = height / 4f;
        float rowY = options != null && options.showOnSameRow ? y : y - rowHeight;
        if (options != null) {
            rowY += options.verticalOffset * rowHeight;
        }
        int origin = options != null ? Math.min(Math.max(options.originIndex, 0), labels.length - 1) : 0;
        float left = Math.max(0f, Math.min(width - labels.length * unit, x - unit / 2f - origin * unit));
        FLKey[] keys = new FLKey[labels.length];
        for (int i = 0; i < labels.length; i++) {
            keys[i] = new FLKey(new String[]{labels[i]}, left + unit * i + unit / 2f, rowY, 1f, 1, i, unit, rowHeight, false, TEMPORARY);
        }
        keyboards.put(TEMPORARY, keys);
        return true;
    }

    public synchronized int getActiveKeyboard() {
        return activeKeyboard;
    }

    public void setActiveKeyboard(int keyboard) {
        FleksyListenerInterface l;
        synchronized (this) {
            if (keyboard == activeKeyboard) {
                return;
            }
            if (keyboard == TEMPORARY) {
                keyboardBeforeTemporary = activeKeyboard;
            }
            activeKeyboard = keyboard;
            l = listener;
        }
        if (l != null) {
            l.onChangeKeyboardLayout(keyboard);
        }
    }

    // Modes

    public synchronized int getCapitalizationMode() {
        return capitalizationMode;
    }

    public synchronized void setCapitalizationMode(int mode) {
        capitalizationMode = mode;
    }

    public synchronized boolean isShifted() {
        return shifted || capitalizationMode == 2;
    }

    public synchronized void toggleShift() {
        shifted = !shifted;
    }

    public synchronized int getFieldAction() {
        return fieldAction;
    }

    public synchronized void setFieldAction(int action) {
        fieldAction = action;
    }

    public void startSession() {
        synchronized (this) {
            shifted = false;
            clearCandidates();
        }
        if (activeKeyboard != ALPHA && activeKeyboard != 0) {
            setActiveKeyboard(ALPHA);
        }
    }

    public synchronized void endSession() {
        clearCandidates();
    }

    private void clearCandidates() {
        candidates = new String[0];
        selected = 0;
        candidateStart = -1;
        candidateTail = "";
        expectedCursor = -1;
    }

    /**
     * A cursor that moved elsewhere than the engine's last edit left it drops the suggestions.
     */
    public void selectionChanged(int cursor, int length) {
        synchronized (this) {
            if (expectedCursor < 0 || (cursor == expectedCursor && length == 0)) {
                return;
            }
            clearCandidates();
        }
        if (listener != null) {
            listener.onReceiveSuggestions(new String[0], 0, 0);
        }
    }

    // Typing

    /**
     * A tap on the nearest key of the active keyboard.
     */
    public void tap(float x, float y) {
        FLKey key = nearestKey(x, y, getActiveKeyboard());
        if (key == null) {
            return;
        }
        switch (key.buttonType) {
            case 2:
                toggleShift();
                break;
            case 3:
                enter();
                break;
            case 5:
                space();
                break;
            case 6:
                deleteCharacter();
                break;
            case 13:
                if (listener != null) {
                    listener.onButtonPressed(13, 0);
                }
                break;
            case 15:
                setActiveKeyboard(NUMBERS);
                break;
            case 12:
                setActiveKeyboard(ALPHA);
                break;
            default:
                if (getActiveKeyboard() == TEMPORARY) {
                    setActiveKeyboard(keyboardBeforeTemporary);
                }
                String label = key.labels != null ? key.labels[0] : key.label;
                if (label.length() == 1 && Character.isLetter(label.charAt(0))) {
                    letter(label);
                } else {
                    character(label);
                }
                break;
        }
    }

    private FLEditorState state() {
        FLEditorState state = listener != null ? listener.onRequestEditorState() : null;
        return state != null ? state : new FLEditorState("", "", "", 0, 0);
    }

    private static String wordBefore(String text) {
        int start = text.length();
        while (start > 0 && (Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '\'')) {
            start--;
        }
        return text.substring(start);
    }

    private static boolean isSentenceStart(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() || trimmed.endsWith(".") || trimmed.endsWith("!") || trimmed.endsWith("?") || text.endsWith("\n");
    }

    private void replace(int start, int end, String text, int cursorAfter) {
        listener.onBeginBatchEdit();
        listener.onSetComposingRegion(start, end);
        listener.onSetComposingText(text, 0);
        listener.onEndBatchEdit();
        expectedCursor = cursorAfter;
    }

    private void finishComposing(int cursor) {
        listener.onSetComposingRegion(cursor, cursor);
        expectedCursor = cursor;
    }

    public synchronized void letter(String letter) {
        if (listener == null) {
            return;
        }
        FLEditorState state = state();
        String word = wordBefore(state.textBeforeCursor);
        int cursor = state.selectionStart;
        int start = cursor - word.length();
        boolean upper = capitalizationMode == 2 || shifted
                || word.isEmpty() && (capitalizationMode == 1 || capitalizationMode == 0
                && isSentenceStart(state.textBeforeCursor));
        String typed = word + (upper ? letter.toUpperCase() : letter);
        if (capitalizationMode != 2) {
            shifted = false;
        }
        replace(start, state.selectionEnd, typed, start + typed.length());
        candidates = suggestionsFor(typed);
        selected = 0;
        candidateStart = start;
        candidateTail = "";
        listener.onReceiveSuggestions(candidates.clone(), 0, 0);
    }

    public synchronized void character(String text) {
        if (listener == null || text == null || text.isEmpty()) {
            return;
        }
        FLEditorState state = state();
        int cursor = state.selectionStart;
        boolean punctuation = ".,?!:;".contains(text) && text.length() == 1;
        if (punctuation && state.textBeforeCursor.endsWith(" ") && !wordBefore(state.textBeforeCursor.trim()).isEmpty()) {
            replace(cursor - 1, state.selectionEnd, text + " ", cursor + 1);
            finishComposing(cursor + 1);
        } else {
            replace(cursor, state.selectionEnd, text, cursor + text.length());
            finishComposing(cursor + text.length());
        }
        clearCandidates();
    }

    public synchronized void space() {
        if (listener == null) {
            return;
        }
        FLEditorState state = state();
        String before = state.textBeforeCursor;
        int cursor = state.selectionStart;
        String word = wordBefore(before);
        int start = cursor - word.length();
        if (word.isEmpty() && doubleSpacePunctuation && before.length() >= 2 && before.endsWith(" ")
                && Character.isLetterOrDigit(before.charAt(before.length() - 2))) {
            replace(cursor - 1, cursor, ". ", cursor + 1);
            finishComposing(cursor + 1);
            clearCandidates();
            listener.onReceiveSuggestions(new String[0], 0, 0);
            return;
        }
        String shortcut = shortcuts.get(word);
        String finished = shortcut != null ? shortcut : word;
        replace(start, state.selectionEnd, finished + " ", start + finished.length() + 1);
        finishComposing(start + finished.length() + 1);
        if (!word.isEmpty() && candidates.length > 0 && candidateStart == start) {
            candidateTail = " ";
        } else {
            clearCandidates();
            expectedCursor = start + finished.length() + 1;
        }
        if (!word.isEmpty()) {
            committed(word, before.substring(0, before.length() - word.length()));
        }
    }

    /**
     * A committed word: its usage event, a word unknown to the pack and dictionary kept as
     * temporary, its highlight, and the next words (those that followed it earlier in the text,
     * then the pack's most frequent), in a row and grouped by first letter in a grid.
     */
    private void committed(String word, String before) {
        listener.onMessageReceived(3, "{\"event\":\"WT\",\"message\":\"Word typed\",\"value\":1}");
        boolean known = isUserWord(word);
        for (String packWord : words) {
            known |= packWord.equalsIgnoreCase(word);
        }
        if (!known) {
            temporaryWords.add(word);
        }
        String highlight = highlights.get(word.toLowerCase());
        if (highlight != null) {
            listener.onReceiveHighlightsSuggestions("[" + highlight + "]");
        }
        LinkedHashSet<String> next = new LinkedHashSet<>();
        String[] typed = before.split("[^\\p{L}\\p{N}']+");
        for (int i = typed.length - 1; i > 0; i--) {
            if (typed[i - 1].equalsIgnoreCase(word)) {
                next.add(typed[i]);
            }
        }
        for (int i = 0; i < words.size() && next.size() < MAX_PREDICTIONS; i++) {
            next.add(words.get(i));
        }
        Map<Character, List<String>> rows = new LinkedHashMap<>();
        for (String candidate : next) {
            rows.computeIfAbsent(Character.toLowerCase(candidate.charAt(0)), letter -> new ArrayList<>()).add(candidate);
        }
        String[][] grid = new String[rows.size()][];
        int row = 0;
        for (List<String> candidates : rows.values()) {
            grid[row++] = candidates.toArray(new String[0]);
        }
        listener.onReceiveNextWordPredictions(next.toArray(new String[0]));
        listener.onReceiveSuggestions2D(grid);
    }

    public synchronized void enter() {
        if (listener == null) {
            return;
        }
        FLEditorState state = state();
        finishComposing(state.selectionStart);
        clearCandidates();
        listener.onSetComposingText("\n", 0);
        listener.onReceiveSuggestions(new String[0], 0, 0);
    }

    public synchronized void deleteCharacter() {
        if (listener == null) {
            return;
        }
        FLEditorState state = state();
        int cursor = state.selectionStart;
        if (state.selectionEnd > cursor) {
            replace(cursor, state.selectionEnd, "", cursor);
            clearCandidates();
            return;
        }
        if (cursor == 0) {
            return;
        }
        String word = wordBefore(state.textBeforeCursor);
        if (word.length() > 1) {
            String shorter = word.substring(0, word.length() - 1);
            int start = cursor - word.length();
            replace(start, cursor, shorter, start + shorter.length());
            candidates = suggestionsFor(shorter);
            selected = 0;
            candidateStart = start;
            candidateTail = "";
            listener.onReceiveSuggestions(candidates.clone(), 0, 0);
        } else {
            replace(cursor - 1, cursor, "", cursor - 1);
            finishComposing(cursor - 1);
            clearCandidates();
            expectedCursor = cursor - 1;
            listener.onReceiveSuggestions(new String[0], 0, 0);
        }
    }

    /**
     * The swipe of backspace: deletes the word before the cursor with the spaces after it.
     */
    public synchronized void deleteWord() {
        if (listener == null) {
            return;
        }
        FLEditorState state = state();
        String before = state.textBeforeCursor;
        int cursor = state.selectionStart;
        int start = before.length();
        while (start > 0 && Character.isWhitespace(before.charAt(start - 1))) {
            start--;
        }
        String word = wordBefore(before.substring(0, start));
        start -= word.isEmpty() && start > 0 ? 1 : word.length();
        if (start >= cursor) {
            return;
        }
        int from = cursor - (before.length() - start);
        replace(from, state.selectionEnd, "", from);
        finishComposing(from);
        clearCandidates();
        expectedCursor = from;
        listener.onReceiveSuggestions(new String[0], 0, 0);
    }

    /**
     * Replaces the last word with the next (step 1) or previous (step -1) candidate.
     */
    public synchronized void moveSuggestion(int step) {
        if (listener == null || candidates.length < 2 || candidateStart < 0) {
            return;
        }
        FLEditorState state = state();
        String current = candidates[selected] + candidateTail;
        int cursor = state.selectionStart;
        if (cursor != candidateStart + current.length() || !state.textBeforeCursor.endsWith(current)) {
            return;
        }
        selected = (selected + step + candidates.length) % candidates.length;
        String replacement = candidates[selected] + candidateTail;
        replace(candidateStart, cursor, replacement, candidateStart + replacement.length());
        if (!candidateTail.isEmpty()) {
            finishComposing(candidateStart + replacement.length());
        }
        listener.onSelectedSuggestionChanged(selected);
    }
}
