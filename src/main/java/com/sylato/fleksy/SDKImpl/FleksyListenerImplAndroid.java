/*
 * Receives callbacks from the typing engine and turns them into Android actions. Text and
 * composing-region callbacks become InputConnection edits. Suggestion, button and message
 * callbacks drive the KeyboardController. Reports go to analytics, engine key-value storage goes
 * to a PreferenceStore, and data-collection streams start DataCollectionService actions.
 * onSetComposingRegion records composingStart, composingEnd and selectionOne, and
 * onSetComposingText relies on those values to know which span it replaces. commitTextCalled ties
 * the two together by forcing the next region call to reach the editor after text was committed.
 * Editor edits run only after isInputConnectionValid accepts the current connection.
 */
package com.sylato.fleksy.SDKImpl;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.SuggestionSpan;
import android.view.KeyEvent;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.InputConnection;

import com.crashlytics.android.Crashlytics;
import com.sylato.fleksy.api.FLEditorState;
import com.sylato.fleksy.api.FleksyListenerInterface;
import com.sylato.fleksy.cloud.datacollection.DataCollectionService;
import com.sylato.fleksy.cloud.datacollection.DataCollectionUtil;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.PreferenceStore;
import com.sylato.fleksy.utils.UserStats;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleksyListenerImplAndroid extends FleksyListenerInterface {

    private final int MAX_PREVIOUS_BLOCKS = 5;
    /**
     * Matches any one of the characters . , ? ! : ; and is used only to decide the ready state at
     * the end of onSetComposingText.
     */
    private final Pattern punctuation = Pattern.compile("[\\.,\\?!:;]", Pattern.CASE_INSENSITIVE);
    /**
     * True when the last region spanned 0 or 1 characters; an empty composing text then becomes a
     * delete key press instead of a commit.
     */
    private boolean selectionOne;
    private Fleksy fleksy;
    private Context context;
    /**
     * Editor offsets of the last region reported by the engine; onSetComposingText deletes this
     * span before committing, and composingEnd is moved when composing text changes length.
     */
    private int composingStart;
    private int composingEnd;
    /**
     * Text last sent to the editor, compared with new text to detect a one-character extension and
     * used as the original text in correction info.
     */
    private String oldText;
    private PreferenceStore enginePrefs;
    /**
     * Compared only with TYPE_TEXT_VARIATION_SHORT_MESSAGE when a newline arrives; set from
     * outside through setInputFieldVariation.
     */
    private int inputFieldVariation;
    /**
     * Auto-correction span with an empty suggestion list, stretched over the whole composing text
     * for languages other than ja-JP.
     */
    private SuggestionSpan commitSpan;
    private Class<?> TAG = this.getClass();
    /**
     * Set after text is committed and cleared by every region call; while set, the next
     * onSetComposingRegion pushes the region to the editor even if its bounds are unchanged.
     */
    private boolean commitTextCalled = false;

    public FleksyListenerImplAndroid(Fleksy fleksy, boolean num) {
        super(null, num);
        Crashlytics.log("FleksyListenerImplAndroid/(instantiate)");
        this.fleksy = fleksy;
        this.selectionOne = false;
        this.composingStart = 0;
        this.composingEnd = 0;
        this.oldText = "";
        this.inputFieldVariation = 0;
        // Starting as true makes the first region call always reach the editor.
        commitTextCalled = true;

        Context app = fleksy.getApplicationContext();
        this.context = app;
        commitSpan = new SuggestionSpan(app, new String[]{}, SuggestionSpan.FLAG_AUTO_CORRECTION);
        // Engine preferences live in the store named engineDataPersistance, opened with the
        // application context so they outlive this listener.
        enginePrefs = new PreferenceStore("engineDataPersistance", this.context);
    }

    @Override
    public void onSetComposingText(final String text, int cursor) {
        new StringBuilder("onSetComposingText text: <").append(text).append(">");

        InputConnection ic = fleksy.getInputConnection();

        if (isInputConnectionValid(ic, "onSetComposingText()")) {
            // Without composing-region support, replacing the old span is done by hand with
            // setSelection, deleteSurroundingText and commitText.
            if (!fleksy.allowComposingRegion() && !text.equals("\n")) {
                KeyboardController controller = fleksy.getKeyboardController();
                // Empty text over a 0- or 1-character region means delete; it becomes a DEL key
                // press only when the keyboard is ready and the extension is hidden, otherwise the
                // empty text is committed below.
                boolean sendDelete = selectionOne && text.length() == 0;
                if (sendDelete && fleksy.isKeyboardReady() && !controller.isExtensionShowing())
                    keyDownUp(KeyEvent.KEYCODE_DEL, ic);
                else {
                    String committedText = text;
                    // Runs only when a non-empty span was recorded; the cursor moves to its end
                    // first so deleteSurroundingText removes exactly the span characters before
                    // it.
                    if (this.composingEnd > this.composingStart) {
                        if (this.composingEnd != 0)
                            ic.setSelection(this.composingEnd, this.composingEnd);

                        // If the new text only extends oldText by one character, just that character is
                        // committed. Example: span 10:12 holding "ca" and new text "cat" commits
                        // only "t". Any other text deletes the 2 characters and commits the whole
                        // text.
                        if (!isAddingOneCharacter(this.composingEnd - this.composingStart, text, this.oldText))
                            ic.deleteSurroundingText(this.composingEnd - this.composingStart, 0);
                        else
                        {
                            committedText = committedText.substring(committedText.length() - 1);
                        }
                    }
                    ic.commitText(committedText, 1);
                    commitTextCalled = true;
                }
                // Store text
                oldText = text;
            } else if (text.equals("\n")) {
                // A newline is committed as text only in short-message fields while the keyboard
                // is ready and not in portrait; otherwise it is sent as a key character.
                if (inputFieldVariation == InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE && fleksy.isKeyboardReady() && !fleksy.getKeyboardController().isPortrait()) {
                    ic.commitText(text, 1);
                    commitTextCalled = true;
                } else
                    fleksy.sendKeyChar('\n');
            } else if (fleksy.isComposingEnabled()) {
                // A cursor of 1 reports a correction at composingStart from the trimmed old text
                // to the trimmed new text, for example "teh " to "the ".
                if (cursor == 1) {
                    CorrectionInfo cinfo = new CorrectionInfo(composingStart, oldText.trim(), text.trim());
                    ic.commitCorrection(cinfo);
                }

                oldText = text;
                int postLength = text.length();
                // Keeps composingStart fixed and shifts the end by the change in length: a span of
                // 10:12 and 5-character text give 12 + (5 - 2) = 15.
                composingEnd = composingEnd + (postLength - (composingEnd - composingStart));
                String language = fleksy.getLanguageCode();
                // A null language code or ja-JP gets plain composing text without the
                // auto-correction span.
                if (language != null && !language.equals("ja-JP"))
                {
                    SpannableString spannableString = new SpannableString(text);
                    spannableString.setSpan(commitSpan, 0, postLength, 0);
                    ic.setComposingText(spannableString, 1);
                }
                else
                {
                    ic.setComposingText(text, 1);
                }
                // Only empty composing text counts as a commit, so the next region call re-applies
                // the region.
                commitTextCalled = text.isEmpty();
            } else if (selectionOne && text.length() == 0) {
                keyDownUp(KeyEvent.KEYCODE_DEL, ic);
            } else {
                ic.commitText(text, 1);
                commitTextCalled = true;
            }
        }
        if (fleksy.isKeyboardReady()) {
            KeyboardController controller = fleksy.getKeyboardController();
            // Runs even when the connection was invalid. Ready is true only for text exactly 2
            // characters long that trims to empty or contains listed punctuation: ". " or two
            // spaces give true, "ab" or "." give false.
            controller.setReady((text.trim().isEmpty() || punctuation.matcher(text.trim()).find()) && text.length() == 2);
        }
    }

    @Override
    public void onReceiveHighlightsSuggestions(String eventsJson) {
        // Dropped entirely in password fields or before the keyboard is ready. Elements are
        // applied in array order, so if a later element is not an object, the earlier ones have
        // already been applied when the error is logged.
        if (fleksy.isKeyboardReady() && !fleksy.isPasswordField()) {
            try {
                JSONArray jArray = new JSONArray(eventsJson);
                for (int eventNum = 0; eventNum < jArray.length(); eventNum++) {
                    JSONObject evt = jArray.getJSONObject(eventNum);
                    fleksy.getKeyboardController().applyJsonUpdate(evt);
                }
            } catch (JSONException ex) {
                EventTracker.getInstance(context).logException(new Exception("Bad JSON: " + eventsJson, ex));
            }
        }
    }

    /**
     * Set the composing region
     */
    @Override
    public void onSetComposingRegion(int s, int e) {
        new StringBuilder("onSetComposingRegion() ").append(s).append(":").append(e).append(" composing ").append(composingStart).append(":").append(composingEnd);
        // Negative bounds return before any state changes, so composingStart, composingEnd and
        // selectionOne keep their previous values.
        if (s < 0 || e < 0)
            return;

        // Absolute difference, so a reversed region such as 12:11 also counts as one character
        // wide.
        int diff = Math.abs(s - e);
        selectionOne = diff == 1 || diff == 0;

        new StringBuilder("onSetComposingRegion() allowComposingRegion: ").append(fleksy.allowComposingRegion()).append(" Password ").append(fleksy.isPasswordField());
        if (fleksy.allowComposingRegion()) {
            InputConnection ic = fleksy.getInputConnection();
            // The editor is only told again when the bounds change or text was committed since the
            // last region call.
            if (isInputConnectionValid(ic, "setComposingRegion()") &&
                    (composingStart != s || composingEnd != e || commitTextCalled)) {
                new StringBuilder("Set Composing Region: ").append(s).append(":").append(e);
                // An empty region clears oldText so the next composing text is never treated as
                // extending stale text.
                if (s == e) oldText = "";
                ic.setComposingRegion(s, e);
            }
        }

        // Bounds are recorded even when composing regions are not allowed, because
        // onSetComposingText uses them to delete the old span.
        composingStart = s;
        composingEnd = e;
        commitTextCalled = false;
    }

    /**
     * Zeroing both ends makes the next onSetComposingText commit without deleting any span, since
     * composingEnd is no longer greater than composingStart.
     */
    public void resetInternalComposing()
    {
        composingStart = 0;
        composingEnd = 0;
        commitTextCalled = false;
    }

    @Override
    public void onChangeSelection(int s, int e) {
        new StringBuilder("onChangeSelection: ").append(s).append(":").append(e);
        InputConnection ic = fleksy.getInputConnection();
        if (isInputConnectionValid(ic, "onChangeSelection()"))
            ic.setSelection(s, e);
    }


    @Override
    public void onSpeak(String text) {
        fleksy.speak(text);
    }

    /**
     * Call beginBatchEdit which will prevent the text field of receiving changes before they are ready
     */
    @Override
    public void onBeginBatchEdit() {
        InputConnection ic = fleksy.getInputConnection();
        if (isInputConnectionValid(ic, "beginBatchEdit()"))
            ic.beginBatchEdit();
    }

    /**
     * Call endBatchEdit which will allow (and apply) all the changes applied after beginBatchEdit.
     */
    @Override
    public void onEndBatchEdit() {
        InputConnection ic = fleksy.getInputConnection();
        if (isInputConnectionValid(ic, "endBatchEdit()"))
            ic.endBatchEdit();
    }

    /**
     * On received suggestions (candy 2D version)
     */
    @Override
    public void onReceiveSuggestions2D(String[][] suggestions) {
        KeyboardController controller = fleksy.getKeyboardController();
        // Suggestions that arrive before the keyboard is ready, or while input is not direct, are
        // dropped rather than queued.
        if (fleksy.isKeyboardReady() && controller.isInputDirect()) {
            controller.setCandyGrid(suggestions);
        }
    }

    /**
     * On received next word predictions
     */
    @Override
    public void onReceiveNextWordPredictions(String[] nextWordPredictions) {
        // Predictions are never shown in password fields.
        if (!fleksy.isPasswordField()) {
            KeyboardController controller = fleksy.getKeyboardController();
            if (fleksy.isKeyboardReady() && controller.isInputDirect()) {
                controller.setExtensionSuggestions(nextWordPredictions);
            }
        }
    }

    /**
     * On received suggestions
     */
    @Override
    public void onReceiveSuggestions(String[] suggestions, int selectedIndex, int cursorSide) {
        new StringBuilder("onReceiveSuggestions(), selectedIndex: ").append(selectedIndex).append(" type: ").append(cursorSide);
        // In a password field a non-empty list is dropped while an empty list is still forwarded
        // to showCandidates.
        if (suggestions.length > 0 && fleksy.isPasswordField()) {
        } else {
            KeyboardController controller = fleksy.getKeyboardController();
            if (fleksy.isKeyboardReady() && controller.isInputDirect()) {
                controller.showCandidates(suggestions, selectedIndex, cursorSide);
            }
        }
    }

    /**
     * On selected suggestion changed.
     */
    @Override
    public void onSelectedSuggestionChanged(int selectedIndex) {
        new StringBuilder("selectedIndex: ").append(selectedIndex);
        KeyboardController controller = fleksy.getKeyboardController();
        if (fleksy.isKeyboardReady() && controller.isInputDirect()) {
            controller.setPredictionMode(selectedIndex);
        }
    }

    /**
     * On change button type.
     */
    @Override
    public void onChangeButtonType(int src, int dest) {
        getClass();
        new StringBuilder("onChangeButtonType() ").append(src).append("->").append(dest);
        // Equal source and destination types change nothing, so setKeyOffset is skipped.
        if (fleksy.isKeyboardReady() && src != dest) {
            KeyboardController controller = fleksy.getKeyboardController();
            controller.setKeyOffset(src, dest);
        }
    }

    @Override
    public void onLanguageButtonPress(boolean direction) {
        // Acts only with more than one language pack installed, sending the same event code 1233
        // used by key 25 and by the key-13 language label.
        if (fleksy.isKeyboardReady() && LanguagePackManager.getInstance(fleksy).hasMultipleInstalled()) {
            KeyboardController controller = fleksy.getKeyboardController();
            controller.handleKeyEvent(Integer.valueOf(1233), 0.0);
        }
    }

    /**
     * On button pressed.
     */
    @Override
    public boolean onButtonPressed(int key, int event) {
        getClass();
        new StringBuilder("onButtonPressed() ").append(key).append(":").append(event);
        if (fleksy.isKeyboardReady()) {
            KeyboardController controller = fleksy.getKeyboardController();
            // Returns true for language switches and the candy 2D key. All other keys return
            // false.
            switch (key) {
                case 3:
                    controller.onBackwardSwipe();
                    return false;
                case 5:
                    controller.onForwardSwipe();
                    return false;
                case 6:
                    controller.onUpwardSwipe();
                    return false;
                case 13:
                    // Key 13 runs the action matching the glyph label FontManager currently
                    // assigns to it; a label not listed here does nothing.
                    switch (FontManager.getInstance(fleksy).getKeyLabel(13)) {
                        case "\ue60b":
                            controller.setCandyStates(true, new ActionTypes.ActionType[]{ActionTypes.ActionType.EMOJI});
                            return false;
                        case "\ue61d":
                            controller.toggleExtension(true);
                            return false;
                        case "\ue653":
                            fleksy.toggleSpeech();
                            controller.refreshFadingIcons();
                            return false;
                        case "\ue62a":
                            controller.openSettingsActivity();
                            return false;
                        case ",":
                            controller.sendCharacter(",");
                            return false;
                        // With several language packs this switches language like key 25; with one
                        // or none it opens the languages settings screen instead.
                        case "\ue604":
                            if (LanguagePackManager.getInstance(fleksy).hasMultipleInstalled()) {
                                controller.handleKeyEvent(Integer.valueOf(1233), 0.0);
                                return true;
                            }
                            Intent openLanguages = NotificationIntents.createMainIntent(fleksy, LanguagesActivity.class);
                            // Android requires this flag when an activity is started from a
                            // context outside an activity task.
                            openLanguages.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            fleksy.startActivity(openLanguages);
                            return false;
                    }
                    return false;
                case 19:
                    controller.toggleExtension(true);
                    return false;
                case 24:
                    // Keys 24 and 25 send different event codes, 1234 and 1233, and both need more
                    // than one installed language pack.
                    if (LanguagePackManager.getInstance(fleksy).hasMultipleInstalled()) {
                        controller.handleKeyEvent(Integer.valueOf(1234), 0.0);
                        return true;
                    }
                    return false;
                case 25:
                    if (LanguagePackManager.getInstance(fleksy).hasMultipleInstalled()) {
                        controller.handleKeyEvent(Integer.valueOf(1233), 0.0);
                        return true;
                    }
                    return false;
                case 27:
                    controller.setCandyStates(true, new ActionTypes.ActionType[]{ActionTypes.ActionType.CANDY2D});
                    return true;
            }
        }
        // Reached when the keyboard is not ready or the key is not listed above.
        return false;
    }

    /**
     * On message received
     */
    @Override
    public void onMessageReceived(int type, final String message) {

        // Type 0 and types 1 and 2 produce no action here, and types not handled below are ignored
        // as well.
        if (type == 0) {

            new StringBuilder("Debug Message from C++: ").append(message);

        } else if (type != 1 && type != 2) {
            if (type == 3) {
                new StringBuilder("Event: ").append(message);
                // Recording runs on the shared thread-pool executor, off the calling thread, so
                // several events may be recorded at once. The event source and target are read
                // when the task runs, not when the message arrived.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected final Void doInBackground(Void... args) {
                        Thread.currentThread().setName("ProcessEngineEventsTask");
                        UserStats.getInstance(context).recordEvent(message, fleksy.getEventSource(), fleksy.getEventTarget(), context);
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else if (type == 9) {
                InputConnection ic = fleksy.getInputConnection();
                KeyboardController controller = fleksy.getKeyboardController();
                // Backspace is sent only while the keyboard is ready, the extension is hidden and
                // the connection is valid.
                if (fleksy.isKeyboardReady() && !controller.isExtensionShowing() && isInputConnectionValid(ic, "onMessageReceived()-Backspace"))
                    keyDownUp(KeyEvent.KEYCODE_DEL, ic);
            } else if (type == 4) {
                new StringBuilder("Error Message from C++: ").append(message);
                // Types 4 to 8 are all reported the same way: the message becomes an Exception
                // logged through EventTracker.
                EventTracker.getInstance(context).logException(new Exception(message));
            } else if (type == 5) {
                new StringBuilder("Error1 Message from C++: ").append(message);
                EventTracker.getInstance(context).logException(new Exception(message));
            } else if (type == 6) {
                new StringBuilder("Error2 Message from C++: ").append(message);
                EventTracker.getInstance(context).logException(new Exception(message));
            } else if (type == 7) {
                new StringBuilder("Error3 Message from C++: ").append(message);
                EventTracker.getInstance(context).logException(new Exception(message));
            } else if (type == 8) {
                new StringBuilder("Error3 Message from C++: ").append(message);
                EventTracker.getInstance(context).logException(new Exception(message));
            } else if (type == 10 || type == 11) {
                // 10 turns the spacebar on, 11 turns it off
                boolean spaceIsOn = type == 10 && !fleksy.hasPreferenceValue(R.string.fadingIcons_off);
                new StringBuilder("Spacebar state: ").append(spaceIsOn);
                KeyboardController controller = fleksy.getKeyboardController();
                // Skipped for the symbol keyboard or when autocorrect is off. The scale is 1 only
                // for type 10 with the fading-icons-off preference unset and keyboard mode 5,
                // otherwise 0. The non-short-circuit & always calls isKeyboardMode.
                if (fleksy.isKeyboardReady() && !controller.isSymbolKeyboard() && DeviceUtils.isAutocorrectEnabled(fleksy))
                    controller.setKeyScale(new float[]{spaceIsOn & controller.isKeyboardMode(5) ? 1.f : 0.f});
            }
        }
    }

    /**
     * Envoked when the engine receives new text
     */
    @Override
    public FLEditorState onRequestEditorState() {
        // Built straight from the current connection without the isInputConnectionValid check used
        // by the edit callbacks.
        InputConnection ic = fleksy.getInputConnection();
        FLEditorState editorState = fleksy.getEditorState(ic);
        return editorState;
    }

    @Override
    public void onDictionaryModified(int code, String word) {
        KeyboardController controller = fleksy.getKeyboardController();
        // New word
        if (code == 0) {
            // Predictions become visible only when learnWord reports success; likewise forgetting
            // hides them only on success, and codes other than 0 to 2 are ignored.
            if (fleksy.learnWord(word))
                controller.setPredictionsVisible(true);
        } else
        // Unlearn word
        if (code == 1) {
            if (fleksy.forgetWord(word))
                controller.setPredictionsVisible(false);
        } else
        // Add the word to the word store
        if (code == 2) {
            WordStore store = WordStore.getInstance(context);
            // The word is added first and updateDictionary runs afterwards, so the dictionary
            // picks up the new entry.
            store.addWord(word, false);
            store.updateDictionary();
        }
    }

    @Override
    public void onChangeKeyboardLayout(int layout) {
        getClass();
        new StringBuilder("onChangeKeyboardLayout: ").append(layout);
        // Layout changes and refreshes below are dropped while the keyboard is not ready.
        if (fleksy.isKeyboardReady()) {
            fleksy.getKeyboardController().onKeyboardChanged(layout);
        }
    }

    /**
     * On update keyboard UI
     */
    @Override
    public void onUpdateKeyboardUI() {
        getClass();
        if (fleksy.isKeyboardReady()) {
            fleksy.getKeyboardController().refreshKeyboard();
        }
    }

    @Override
    public void onReportNoiseEstimation(String mode, double x, double y) {
        JSONObject props = new JSONObject();
        try {
            // Keys are prefixed by mode: mode "tap" gives "tap.reportedNoiseX". JSONObject.put
            // rejects NaN or infinite doubles with a JSONException, which is logged instead of
            // registered.
            props.put(mode + ".reportedNoiseX", x);
            props.put(mode + ".reportedNoiseY", y);
            EventTracker.getInstance(context).registerSuperProperties(props, false);
        } catch (JSONException ex) {
            EventTracker.getInstance(context).logException(ex);
        }
    }

    @Override
    public void onReportCorrectionCounts(String mode, int none, int missed, int hasCVB, int eliminated, int transposition, int missingTap, int createdByTC) {
        JSONObject props = new JSONObject();
        try {
            // The seven counts share one mode prefix and are registered together as a single set
            // of super properties.
            props.put(mode + ".correctionsNone", none);
            props.put(mode + ".correctionsMissedSpace", missed);
            props.put(mode + ".correctionsCvbSpace", hasCVB);
            props.put(mode + ".correctionsEliminated", eliminated);
            props.put(mode + ".correctionsTransposition", transposition);
            props.put(mode + ".correctionsMissingTap", missingTap);
            props.put(mode + ".correctionsCreatedByTC", createdByTC);
            EventTracker.getInstance(context).registerSuperProperties(props, false);
        } catch (JSONException ex) {
            EventTracker.getInstance(context).logException(ex);
        }
    }

    /**
     * On putString
     */
    @Override
    public void putString(String skey, String value) {
        // Every storage callback passes straight through to enginePrefs, so the engine's values
        // persist in the store opened in the constructor.
        enginePrefs.putString(skey, value);
    }

    /**
     * On getString
     */
    @Override
    public String getString(String skey, String defaultvalue) {
        String obj =  enginePrefs.getString(skey, defaultvalue);
        return obj;
    }

    /**
     * On putInt
     */
    @Override
    public void putInt(String skey, int value) {
        enginePrefs.putInt(skey, value);
    }

    /**
     * On getInt
     */
    @Override
    public int getInt(String skey, int defaultvalue) {
        return enginePrefs.getInt(skey, defaultvalue);
    }

    /**
     * On putFloat
     */
    @Override
    public void putFloat(String skey, float value) {
        enginePrefs.putFloat(skey, value);
    }

    /**
     * On getFloat
     */
    @Override
    public float getFloat(String skey, float defaultvalue) {
        return enginePrefs.getFloat(skey, defaultvalue);
    }

    /**
     * On putBoolean
     */
    @Override
    public void putBoolean(String skey, boolean value) {
        enginePrefs.putBoolean(skey, value);
    }

    /**
     * On getBoolean
     */
    @Override
    public boolean getBoolean(String skey, boolean defaultvalue) {
        return enginePrefs.getBoolean(skey, defaultvalue);
    }

    /**
     * On putLong
     */
    @Override
    public void putLong(String skey, long value) {
        enginePrefs.putLong(skey, value);
    }

    /**
     * On getLong
     */
    @Override
    public long getLong(String skey, long defaultvalue) {
        return enginePrefs.getLong(skey, defaultvalue);
    }

    /**
     * On removeKey
     */
    @Override
    public void removeKey(String skey) {
        enginePrefs.remove(skey);
    }

    /**
     * On containsKey
     */
    @Override
    public boolean containsKey(String skey) {
        return enginePrefs.hasKey(skey);
    }

    /**
     * On begin preference edit.
     */
    @Override
    public void onBeginPreferenceEdit() {
        // Opens a batch on the same store that onEndPreferenceEdit closes; engine writes between
        // the two go through enginePrefs as usual.
        enginePrefs.beginBatch();
    }

    /**
     * On end preference edit.
     */
    @Override
    public void onEndPreferenceEdit() {
        enginePrefs.endBatch();
    }

    private boolean isAddingOneCharacter(int length, String newText, String previousText)
    {
        // True when newText is exactly one character longer than length and its first length characters equal
        // previousText exactly. Example: 2, "cat", "ca" gives true. Null text or a negative length
        // gives false.
        return length >= 0 && newText != null && previousText != null && length + 1 == newText.length() && previousText.equals(newText.substring(0, length));
    }

    private boolean isInputConnectionValid(InputConnection ic, String method) {
        getClass();
        new StringBuilder().append(method).append(" InputConnection ? ").append(ic);
        // A non-null connection alone is not enough; the keyboard must also be ready and its input
        // direct.
        return ic != null && fleksy.isKeyboardReady() && fleksy.getKeyboardController().isInputDirect();
    }

    public void keyDownUp(int key, InputConnection ic) {
        // The key is sent through fleksy rather than through the connection argument.
        fleksy.sendDownUpKeyEvents(key);
    }

    public void setInputFieldVariation(int variation) {
        // Compared by equality with the short-message variation, so the caller must pass the
        // variation bits alone rather than a full input type.
        inputFieldVariation = variation;
    }

    /**
     * On did begin data collection stream
     */
    @Override
    public String onDidBeginDataCollectionStream(long timestamp) {
        Crashlytics.log("FleksyListenerImplAndroid/onDidBeginDataCollectionStream");

        // The language defaults to en-US when none is stored. The same code goes to the service
        // start and to the diagnostics string returned to the engine.
        String languageCode = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.languageCode_key), "en-US");
        Bundle extras = new Bundle();
        extras.putString("com.sylato.fleksy.datacollection.intent.language.key", languageCode);
        // Action 0 starts a stream, action 1 adds bytes and action 2 ends it, so the engine's
        // begin, add and end calls map to the service in that order.
        DataCollectionService.startAction(context, 0, extras);

        String diagnostics = DataCollectionUtil.buildDiagnostics(context, fleksy.getEngineInfo(), languageCode);
        return diagnostics;
    }

    /**
     * On add bytes to data collection stream
     */
    @Override
    public void onAddBytesToDataCollectionStream(long timestamp, byte buf[]) {
        Crashlytics.log("FleksyListenerImplAndroid/onAddBytesToDataCollectionStream");

        Bundle extras = new Bundle();
        // Each chunk becomes its own service start carrying the bytes in the extras.
        extras.putByteArray("com.sylato.fleksy.datacollection.intent.stream.key", buf);
        DataCollectionService.startAction(context, 1, extras);
    }

    /**
     * On end data collection stream
     */
    @Override
    public void onEndDataCollectionStream(long timestamp, boolean error, byte sha1[], String endTrigger) {
        Crashlytics.log("FleksyListenerImplAndroid/onEndDataCollectionStream");

        Bundle extras = new Bundle();
        extras.putBoolean("com.sylato.fleksy.datacollection.intent.error.key", error);
        // Hex.encodeHex gives lowercase hex characters, and String.valueOf on that char array
        // turns them into the digest string.
        extras.putString("com.sylato.fleksy.datacollection.intent.sha1.key", String.valueOf(Hex.encodeHex(sha1)));
        extras.putString("com.sylato.fleksy.datacollection.intent.end.trigger.key", endTrigger);
        DataCollectionService.startAction(context, 2, extras);
    }
}
