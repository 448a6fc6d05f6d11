package com.sylato.fleksy.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.google.android.voiceime.r;
import com.sylato.fleksy.SDKImpl.FleksyListenerImplAndroid;
import com.sylato.fleksy.api.EngineLoader;
import com.sylato.fleksy.api.FLEditorState;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.LoadCallback;
import com.sylato.fleksy.api.ResourceArchives;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.controller.extensionbar.ExtensionBar;
import com.sylato.fleksy.extensionbar.TutorCandyPresenter;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.settings.list.SectionAdapter;
import com.sylato.fleksy.ui.views.colors.FloatingWindowView;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The input method: creates the engine, its listener and the keyboard controller, loads the
 * current language pack and runs one typing session per editor.
 */
public class Fleksy extends InputMethodService {

    /**
     * Notified once a language pack has been loaded into the engine.
     */
    public interface LanguageListener {
        void onLanguageLoaded(String language);
    }

    static Fleksy instance;
    static LanguageListener languageListener;
    static boolean loadContacts;
    public static boolean speedGameActive;
    public static boolean micEnabled;
    public static boolean voiceInputAvailable;
    public static boolean extraGesturesEnabled;
    private static final List<FloatingWindowView> popupViews = new ArrayList<>();
    private static DictionaryListener adapter;

    Class tagClass = getClass();
    SharedPreferences preferences;
    FleksyAPI fleksyApi;
    Context context;
    String languageCode;
    String currentLanguage;
    Object languageInfo;
    EventTracker analytics;
    boolean wordsLoaded;
    public String currentPackage;

    private FleksyListenerImplAndroid inputHandler;
    private KeyboardController keyboardController;
    private EditorInfo editorInfo;
    private boolean inputViewCreated;
    private boolean passwordField;
    private boolean inputRestricted;
    private boolean suggestionsAllowed = true;
    private final ExecutorService wordLoader = Executors.newSingleThreadExecutor();
    private final r voiceInputListener = new VoiceInputListener(this);
    private final r voiceListener = new VoiceListener(this);
    private SpeechRecognizer speechRecognizer;
    /**
     * Reloads the engine when another language is chosen, and adds or removes the contact names
     * when their setting changes (kept in a field: preferences hold their listeners weakly).
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener languageWatcher = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (getString(R.string.languageCode_key).equals(key)
                    && !prefs.getString(key, "en-US").equals(languageCode)) {
                loadLanguage(true);
            } else if (getString(R.string.importContacts_key).equals(key)) {
                loadContacts = prefs.getBoolean(key, false);
                if (loadContacts) {
                    wordLoader.execute(new ContactWordAdder());
                } else if (UserWordList.contactPrefs != null) {
                    wordLoader.execute(new ContactWordRemover(new ArrayList<>(UserWordList.contactPrefs.getAll().keySet())));
                }
            }
        }
    };
    private TextToSpeech textToSpeech;
    private boolean speechReady;
    private String pendingSpeech;

    public static Fleksy getInstance() {
        return instance;
    }

    public static void addPopupView(FloatingWindowView popup) {
        popupViews.add(popup);
    }

    public static void removePopupView(FloatingWindowView popup) {
        popupViews.remove(popup);
    }

    public static SectionAdapter getAdapter() {
        return adapter;
    }

    public static SectionAdapter getSectionAdapter() {
        return adapter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        analytics = EventTracker.getInstance(context);
        com.sylato.fleksy.keyboard.EventTracker.initialize(context, getApplication());
        FLVars.initialize(this, preferences.getString(getString(R.string.sizes_key_port), getString(R.string.size_l)), false, true);
        loadContacts = preferences.getBoolean(getString(R.string.importContacts_key), false);
        fleksyApi = new FleksyAPI();
        inputHandler = new FleksyListenerImplAndroid(this, true);
        adapter = new DictionaryListener(this);
        UserWordList.getInstance(context);
        voiceListener.a();
        loadLanguage(true);
        preferences.registerOnSharedPreferenceChangeListener(languageWatcher);
        wordLoader.execute(new UserWordsAdder(loadContacts));
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(languageWatcher);
        if (fleksyApi != null) {
            WordStore.getInstance(context).saveTemporaryDictionary(fleksyApi);
        }
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        wordLoader.shutdown();
        inputViewCreated = false;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Loads the pack of the language saved in preferences: a downloaded pack when present, else
     * the one bundled in the assets.
     */
    private void loadLanguage(boolean notify) {
        languageCode = preferences.getString(getString(R.string.languageCode_key), "en-US");
        currentLanguage = languageCode;
        EngineLoader loader = new EngineLoader();
        try {
            String archiveName = ResourceArchives.buildArchiveName(languageCode);
            LanguagePackManager packs = LanguagePackManager.getInstance(context);
            File downloaded = new File(packs.getResourcesDir(), archiveName);
            languageInfo = packs.findByName(archiveName);
            if (downloaded.exists()) {
                loader.setListener(setupCallbacks(false, notify));
                loader.loadResourceFile(downloaded.getAbsolutePath(), languageCode);
            } else {
                AssetFileDescriptor assetFd = getAssets().openFd("encrypted/" + archiveName);
                loader.setListener(setupCallbacks(true, notify));
                try {
                    loader.loadResourceFd(assetFd, languageCode);
                } finally {
                    assetFd.close();
                }
            }
        } catch (Exception e) {
            EventTracker.logException(e);
        }
    }

    private LoadCallback setupCallbacks(boolean fromBundle, boolean notify) {
        final LoadCallback setup = new KeyboardSetupTask(this, fromBundle, notify);
        final LoadCallback startup = new StartupCallback(this, notify);
        return new LoadCallback() {
            @Override
            public void onLoaded() {
                setup.onLoaded();
                startup.onLoaded();
            }
        };
    }

    /**
     * Engine modes that follow the settings; run after each pack load.
     */
    void prepareEngine() {
        fleksyApi.setCapitalizationMode(getDefaultCapitalizationMode());
        fleksyApi.setAutoLearning(preferences.getBoolean(getString(R.string.auto_learn_key), true));
        fleksyApi.setUseAllAccents(useAllAccents());
        fleksyApi.setInvertSwipeUpAndDown(preferences.getBoolean(getString(R.string.invertUpDwn_key), false));
        fleksyApi.setVoiceFeedback(preferences.getBoolean(getString(R.string.voiceBox_key), false));
        fleksyApi.setCorrectionMode(DeviceUtils.isAutocorrectEnabled(this) ? 0 : 1);
        fleksyApi.setSettings(new String[]{"keyboardName"}, new Object[]{getLayoutName(languageCode)});
    }

    void setWordsLoaded(boolean loaded) {
        wordsLoaded = loaded;
    }

    void onItemsCleared() {
        loadLanguage(true);
        if (isKeyboardReady()) {
            keyboardController.refreshKeyboard();
        }
    }

    @Override
    public View onCreateInputView() {
        keyboardController = new KeyboardController(this, fleksyApi);
        inputViewCreated = true;
        return keyboardController.getKeyboardView();
    }

    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        editorInfo = info;
        currentPackage = info.packageName;
        // The speed game's field asks for its keys to be counted (GameSession.keyCount).
        speedGameActive = "FleksyTheGame".equals(info.privateImeOptions);
        int inputClass = info.inputType & InputType.TYPE_MASK_CLASS;
        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        passwordField = inputClass == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || inputClass == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
        inputRestricted = passwordField || inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE
                || inputClass == InputType.TYPE_CLASS_DATETIME;
        suggestionsAllowed = (info.inputType & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) == 0;
        inputHandler.setInputFieldVariation(variation);
        inputHandler.resetInternalComposing();
        fleksyApi.setFieldAction((info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 ? EditorInfo.IME_ACTION_NONE
                : info.imeOptions & EditorInfo.IME_MASK_ACTION);
        fleksyApi.setTextFieldType(inputRestricted ? (passwordField ? 1 : 2) : 0);
        fleksyApi.setCapitalizationMode(getDefaultCapitalizationMode());
        // The look and feel settings follow the preferences at every start of input.
        com.sylato.fleksy.extensionbar.ThemeManager themes = com.sylato.fleksy.extensionbar.ThemeManager.getInstance(this);
        themes.applyTheme(preferences.getString(getString(R.string.themes_key), com.sylato.fleksy.extensionbar.ThemeManager.getDefaultThemeName()));
        // A theme that is neither owned nor free falls back to the default.
        themes.applyDefaultIfUnset(preferences, this);
        themes.applyChameleon(currentPackage == null ? "" : currentPackage, getPackageManager());
        com.sylato.fleksy.extensionbar.FeedbackPlayer.getInstance(this).setSoundEnabled(isPreference(R.string.soundBox_key, true));
        com.sylato.fleksy.extensionbar.FeedbackPlayer.getInstance(this).setVolume(preferences.getInt(getString(R.string.soundInt_key), 35));
        com.sylato.fleksy.extensionbar.FontManager.getInstance(this).setImeAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
        FLVars.updateSize(false, false, preferences.getString(getString(R.string.sizes_key_port), getString(R.string.size_l)), this);
        if (keyboardController != null) {
            // The engine lays its keys out in the height the view gives the active keyboard's rows.
            FLVars.updateMaxRowSize(this, fleksyApi.getRowCount(fleksyApi.getActiveKeyboardID()));
            keyboardController.reportSwipeState((float) DeviceUtils.getScreenWidth(this), (float) FLVars.getKeyboardSize());
            keyboardController.refreshKeyboard();
            keyboardController.resetKeyboard();
            // The space-bar info shows and fades as the fading-icons setting says.
            keyboardController.refreshFadingIcons();
        }
        fleksyApi.startTypingSession(!restarting);
        // The tutorial's field (TutorialInputField) hands its keys to this keyboard's presenter.
        if (getString(R.string.tutor_key).equals(info.privateImeOptions)) {
            TutorCandyPresenter.resume();
        }
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        if (keyboardController != null) {
            keyboardController.resetPredictions();
        }
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onFinishInput() {
        if (editorInfo != null) {
            fleksyApi.endTypingSession();
            editorInfo = null;
        }
        super.onFinishInput();
    }

    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
        fleksyApi.cursorSelectionChanged(newSelStart, newSelEnd - newSelStart);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FLVars.updateMaxRowSize(this, fleksyApi.getRowCount(fleksyApi.getActiveKeyboardID()));
    }

    // Editor

    public InputConnection getInputConnection() {
        return getCurrentInputConnection();
    }

    public InputConnection getActiveInputConnection() {
        return getCurrentInputConnection();
    }

    /**
     * The text and selection of the focused field, read through the connection.
     */
    public FLEditorState getEditorState(InputConnection ic) {
        if (ic == null) {
            return new FLEditorState("", "", "", 0, 0);
        }
        ExtractedText extracted = ic.getExtractedText(new ExtractedTextRequest(), 0);
        if (extracted != null && extracted.text != null) {
            String text = extracted.text.toString();
            int start = Math.max(0, Math.min(extracted.selectionStart, extracted.selectionEnd));
            int end = Math.min(text.length(), Math.max(extracted.selectionStart, extracted.selectionEnd));
            start = Math.min(start, end);
            return new FLEditorState(text.substring(0, start), text.substring(start, end), text.substring(end),
                    extracted.startOffset + start, extracted.startOffset + end);
        }
        CharSequence before = ic.getTextBeforeCursor(1000, 0);
        CharSequence selected = ic.getSelectedText(0);
        CharSequence after = ic.getTextAfterCursor(1000, 0);
        String beforeText = before == null ? "" : before.toString();
        String selectedText = selected == null ? "" : selected.toString();
        return new FLEditorState(beforeText, selectedText, after == null ? "" : after.toString(),
                beforeText.length(), beforeText.length() + selectedText.length());
    }

    public FLEditorState getInput(InputConnection ic) {
        return getEditorState(ic == null ? getCurrentInputConnection() : ic);
    }

    public String getText() {
        return getInput(null).getText();
    }

    /**
     * An editor holding the focused field's text and selection.
     */
    public EditText getEditText(InputConnection ic) {
        FLEditorState state = getEditorState(ic);
        EditText editText = new EditText(this);
        editText.setText(state.getText());
        editText.setSelection(state.textBeforeCursor.length(), state.textBeforeCursor.length() + state.selectedText.length());
        return editText;
    }

    public EditorInfo getInputContext() {
        return getCurrentInputEditorInfo();
    }

    public boolean isKeyboardReady() {
        return inputViewCreated && keyboardController != null;
    }

    public boolean isInputReady() {
        return isKeyboardReady() && editorInfo != null && getCurrentInputConnection() != null;
    }

    public boolean allowComposingRegion() {
        return !passwordField;
    }

    public boolean isComposingEnabled() {
        return !passwordField && suggestionsAllowed;
    }

    public boolean isPasswordField() {
        return passwordField;
    }

    public boolean isInputRestricted() {
        return inputRestricted;
    }

    public boolean isSuppressed() {
        return !isInputReady();
    }

    // Parts

    public KeyboardController getKeyboardController() {
        return keyboardController;
    }

    public FleksyListenerImplAndroid getInputHandler() {
        return inputHandler;
    }

    public FleksyAPI getFleksyApi() {
        return fleksyApi;
    }

    public FleksyAPI getEngineInfo() {
        return fleksyApi;
    }

    public FleksyAPI getEngine() {
        return fleksyApi;
    }

    public ExtensionBar getExtensionBar() {
        return keyboardController == null ? null : keyboardController.getExtensionBar();
    }

    public void refresh(boolean relayout) {
        if (isKeyboardReady() && relayout) {
            keyboardController.refreshKeyboard();
        }
    }

    // Language

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguage() {
        return languageCode;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * The layout of the language: the one chosen in the Languages screen, else the first layout
     * its pack names, or "QWERTY".
     */
    public String getLayoutName(String language) {
        String chosen = preferences.getString(getString(R.string.kb_layout) + language, null);
        if (chosen != null) {
            return chosen;
        }
        try {
            String[] names = fleksyApi.getKeyboardNamesPath(ResourceArchives.buildArchiveName(language));
            if (names != null && names.length > 0 && names[0] != null) {
                return names[0];
            }
        } catch (Exception e) {
        }
        return "QWERTY";
    }

    // Dictionary

    public boolean learnWord(String word) {
        return WordStore.getInstance(context).addWord(word, false);
    }

    public boolean forgetWord(String word) {
        return WordStore.getInstance(context).removeWord(word, false);
    }

    // Settings

    private boolean isPreference(int keyId, boolean defaultValue) {
        return preferences.getBoolean(getString(keyId), defaultValue);
    }

    public boolean hasPreferenceValue(int valueId) {
        return getString(valueId).equals(preferences.getString(getString(R.string.fadingIcons_key), getString(R.string.fadingIcons_default)));
    }

    public boolean isFadingIconsMode(int valueId) {
        return hasPreferenceValue(valueId);
    }

    public boolean isSettingEnabled(int valueId) {
        return hasPreferenceValue(valueId);
    }

    public boolean useLegacyLayout() {
        return isPreference(R.string.legacy_layout_key, false);
    }

    public boolean useAllAccents() {
        return isPreference(R.string.addSymbols_key, false);
    }

    public boolean isEnterDeleteSwapped() {
        return isPreference(R.string.swapEnterDel_key, false);
    }

    public boolean isCaseSensitiveLayout() {
        return isPreference(R.string.autoCaseBox_key, false);
    }

    public boolean doubleSpaceTapAddsPunct() {
        return isPreference(R.string.doubleSpaceTapAddsPunct_key, true);
    }

    // Its one reader, the keyboard's home-row band, restyles when homerow_key changes.
    public boolean isSoundEnabled() {
        return isPreference(R.string.homerow_key, true);
    }

    public boolean isSwipeMirrored() {
        return isPreference(R.string.invertSwipes_key, false);
    }

    public boolean isMagicButtonSwapped() {
        return isPreference(R.string.swapEnterDel_key, false);
    }

    public boolean showsCandidates() {
        return isPreference(R.string.showCandies_key, true);
    }

    // No settings screen writes a setting for these two: long-press swipes move through the
    // suggestions, and the space-bar and punctuation swipes stay on.
    public boolean isLayoutSwipeEnabled() {
        return false;
    }

    public boolean isCursorSwipeDisabled() {
        return false;
    }

    public boolean isRowRefreshSuppressed() {
        return isTutorialRunning();
    }

    /**
     * 5 shows the space row, 4 hides it (setting keyState_key).
     */
    public int getLayoutMode() {
        return preferences.getInt(getString(R.string.keyState_key), 5);
    }

    public void setLayoutMode(int mode) {
        preferences.edit().putInt(getString(R.string.keyState_key), mode).commit();
    }

    public void applyLayoutSwipe(int mode) {
        setLayoutMode(mode);
        onLayoutChanged();
    }

    public void onLayoutChanged() {
        com.sylato.fleksy.keyboard.EventTracker.logLayoutChange();
    }

    /**
     * The mode stored under keyState_key: 5 full, 4 mini, 1 demo.
     */
    public int getDisplayMode() {
        return getLayoutMode();
    }

    public boolean isCompactLayout() {
        return DeviceUtils.isCompactScreen();
    }

    /**
     * Milliseconds a held key waits before it repeats: the advanced settings' tap-and-hold delay.
     */
    public int getLastLayoutId() {
        return preferences.getInt(getString(R.string.heldTapDelay_key), 200);
    }

    /**
     * The swipe threshold factor: the swipe length of the advanced settings.
     */
    public float getKeyHeightScale() {
        return preferences.getFloat(getString(R.string.swipeFactor_key), 1.0f);
    }

    public boolean isCapsLockOn() {
        return editorInfo != null && (editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;
    }

    /**
     * 0 capitalises sentences, 1 words, 2 everything, 3 nothing (api/CapitalizationMode).
     */
    public int getDefaultCapitalizationMode() {
        if (editorInfo != null) {
            if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
                return 2;
            }
            if ((editorInfo.inputType & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0) {
                return 1;
            }
            if (passwordField || (editorInfo.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
                return 3;
            }
        }
        return isPreference(R.string.autoCapsBox_key, true) ? 0 : 3;
    }

    /**
     * Whether the extension row is pulled up (extState_key); extensionToggle_key, which the row
     * reads beside it, turns the extensions on or off.
     */
    public boolean isExtensionRowEnabled() {
        return isPreference(R.string.extState_key, true);
    }

    public void setExtensionRowEnabled(boolean enabled) {
        preferences.edit().putBoolean(getString(R.string.extState_key), enabled).commit();
    }

    public void prepareExtensionRow() {
        preferences.edit().putLong(getString(R.string.lastPullUpExtCheck_key), System.currentTimeMillis()).commit();
    }

    public void onExtensionOpened() {
        analytics.trackNamedEvent("Extension opened");
    }

    public void onKeyboardReset() {
        inputHandler.resetInternalComposing();
    }

    public void onSwipeGesture(String direction) {
        analytics.trackNamedEvent("Swipe " + direction);
    }

    public boolean isTutorialRunning() {
        return !TutorCandyPresenter.isListenerMissing();
    }

    public boolean isTutorialFinished() {
        return "yes".equals(preferences.getString(getString(R.string.finishedTutorial_key), "no"));
    }

    public int getEventSource() {
        return getLayoutMode();
    }

    public int getEventTarget() {
        return getDisplayMode();
    }

    // Voice

    public void speak(String text) {
        if (!speechReady) {
            pendingSpeech = text;
            if (textToSpeech == null) {
                textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        speechReady = status == TextToSpeech.SUCCESS;
                        if (speechReady && pendingSpeech != null) {
                            textToSpeech.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, pendingSpeech);
                        }
                        pendingSpeech = null;
                    }
                });
            }
            return;
        }
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
    }

    /**
     * Starts speech input, or stops it when it runs; recognised text is committed to the field.
     */
    public void toggleSpeech() {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onEndOfSpeech() {
                }

                @Override
                public void onError(int error) {
                    micEnabled = false;
                    voiceInputListener.a();
                }

                @Override
                public void onResults(Bundle results) {
                    micEnabled = false;
                    ArrayList<String> words = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null && words != null && !words.isEmpty()) {
                        ic.commitText(words.get(0), 1);
                    }
                    voiceInputListener.a();
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }
            });
        }
        if (micEnabled) {
            speechRecognizer.stopListening();
            micEnabled = false;
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode);
            speechRecognizer.startListening(intent);
            micEnabled = true;
        }
        voiceInputListener.a();
    }

    void onVoiceTriggerChanged() {
        voiceInputAvailable = SpeechRecognizer.isRecognitionAvailable(context);
        if (isKeyboardReady()) {
            keyboardController.refreshKeyboard();
        }
    }

    void onVoiceInputStatusChanged() {
        if (isKeyboardReady()) {
            keyboardController.refreshFadingIcons();
        }
    }
}
