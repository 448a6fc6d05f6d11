package com.sylato.fleksy.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.launcher.LauncherTest;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.views.colors.KeyboardOverlay;
import com.sylato.fleksy.ui.views.pagers.LanguagePager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Drives the real keyboard service bound to an EditText, with the stand-in engine behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class FleksyKeyboardTest {
    private Fleksy fleksy;
    private EditText editor;
    private View keyboardView;
    private KeyboardController controller;
    private FleksyAPI api;
    private int editorAction = -1;

    @Before
    public void setUp() throws Exception {
        // The app's singletons would otherwise keep the context of an earlier test.
        for (String name : new String[]{"settings.languages.LanguagePackManager", "keyboard.WordStore",
                "keyboard.UserWordList", "utils.settings.ShortcutManager", "utils.analytics.EventTracker",
                "personalization.PersonalizationStore", "extensionbar.ThemeManager", "extensionbar.FontManager",
                "extensionbar.FeedbackPlayer"}) {
            Field instance = Class.forName("com.sylato.fleksy." + name).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        com.sylato.fleksy.extensionbar.FeedbackPlayer.release();
        startOn(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_SEARCH);
    }

    private void startOn(int inputType, int imeAction) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        editor.setInputType(inputType);
        editor.setImeOptions(imeAction);
        editor.setOnEditorActionListener((v, actionId, event) -> {
            editorAction = actionId;
            return true;
        });
        activity.setContentView(editor);
        fleksy = Robolectric.buildService(Fleksy.class).create().get();
        keyboardView = fleksy.onCreateInputView();
        startInput(fleksy, editor);
        ShadowLooper.idleMainLooper();
        controller = fleksy.getKeyboardController();
        api = fleksy.getFleksyApi();
    }

    /** Starts the keyboard's input on the field, as the system does when the field takes focus. */
    public static void startInput(Fleksy fleksy, View field) throws Exception {
        EditorInfo info = new EditorInfo();
        info.packageName = field.getContext().getPackageName();
        InputConnection connection = field.onCreateInputConnection(info);
        Method startInput = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
        startInput.setAccessible(true);
        startInput.invoke(fleksy, connection, info, false);
        fleksy.onStartInputView(info, false);
    }

    /** The key of the active layout that carries the label. */
    public static FLKey key(Fleksy fleksy, String label) {
        FleksyAPI api = fleksy.getFleksyApi();
        for (FLKey key : api.getKeyPointsArrayForKeyboard(api.getActiveKeyboardID())) {
            if (key.labels != null && Arrays.asList(key.labels).contains(label)) {
                return key;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /** Where the keyboard view, laid out as its window lays it out, draws a point of the layout. */
    public static float drawnY(View keyboardView, float y) {
        keyboardView.measure(View.MeasureSpec.makeMeasureSpec(keyboardView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(keyboardView.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        keyboardView.layout(0, 0, keyboardView.getMeasuredWidth(), keyboardView.getMeasuredHeight());
        return y + LauncherTest.findView(keyboardView, KeyboardOverlay.class, null).getTop();
    }

    /** Taps a point of the layout where the view draws it. */
    public static void touch(Fleksy fleksy, View keyboardView, float x, float y) {
        long down = SystemClock.uptimeMillis();
        float at = drawnY(keyboardView, y);
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, at, 0));
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, x, at, 0));
    }

    private void swipe(FLKey from, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        float y = drawnY(keyboardView, from.y);
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.x, y, 0));
        for (int i = 1; i <= 5; i++) {
            keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 15, MotionEvent.ACTION_MOVE, from.x + dx * i / 5, y + dy * i / 5, 0));
        }
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 90, MotionEvent.ACTION_UP, from.x + dx, y + dy, 0));
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private void type(String... labels) {
        for (String label : labels) {
            FLKey key = key(fleksy, label);
            touch(fleksy, keyboardView, key.x, key.y);
            ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    private String text() {
        return editor.getText().toString();
    }

    /** Taps each key where it is drawn; a press pops the key under the finger. */
    private void typeOnDrawnKeys() {
        FLKey h = key(fleksy, "h");
        long down = SystemClock.uptimeMillis();
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, h.x, drawnY(keyboardView, h.y), 0));
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(controller.getKeyByName("h").isSelected());
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, h.x, drawnY(keyboardView, h.y), 0));
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        type("i", "123", "1", "7", "@", "-", "abc", " ", "\u21e7", "k", "m", "\u232b", ".");
        assertEquals("Hi17@- K.", text());
        FLKey enter = key(fleksy, "\u21b5");
        assertTrue(drawnY(keyboardView, enter.y + enter.height / 2) <= keyboardView.getHeight());
        type("\u21b5");
        assertEquals(EditorInfo.IME_ACTION_SEARCH, editorAction);
    }

    @Test
    public void tapsOnTheDrawnKeysTypeThemInPortraitAndLandscape() throws Exception {
        typeOnDrawnKeys();
        RuntimeEnvironment.setQualifiers("+land");
        editorAction = -1;
        startOn(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_SEARCH);
        typeOnDrawnKeys();
    }

    @Test
    public void swipesMoveThroughTheSuggestions() {
        type("h", "e", "l");
        controller.handleKeyEvent(1236, 0.0);
        String next = text();
        assertTrue(next, next.startsWith("Hel") && next.length() > 3);
        controller.handleKeyEvent(1231, 0.0);
        assertEquals("Hel", text());
    }

    @Test
    public void gestureCodesRunTheirActions() {
        type("h", "i");
        swipe(key(fleksy, "g"), 200, 0);
        assertEquals("Hi ", text());
        type("y", "o");
        swipe(key(fleksy, "g"), -200, 0);
        assertEquals("Hi ", text());
        controller.handleKeyEvent(12322, 0.0);
        assertEquals("Hi?", text().trim());
        controller.handleKeyEvent(12318, 0.0);
        assertEquals(2, api.getActiveKeyboardID());
        controller.handleKeyEvent(12316, 0.0);
        assertEquals(1, api.getActiveKeyboardID());
        controller.handleKeyEvent(1232, 0.0);
        type("o", "k");
        assertEquals("Hi? OK", text());
    }

    @Test
    public void hideGestureHidesTheKeyboardAndTheSettingsButtonOpensSettings() throws Exception {
        // the system hands the input method window its token before showing it
        Method setToken = fleksy.getWindow().getClass().getDeclaredMethod("setToken", android.os.IBinder.class);
        setToken.setAccessible(true);
        setToken.invoke(fleksy.getWindow(), new android.os.Binder());
        fleksy.showWindow(true);
        ShadowLooper.idleMainLooper();
        assertTrue(fleksy.isInputViewShown());
        fleksy.getKeyboardController().handleKeyEvent(1239, 0.0);
        assertFalse(fleksy.isInputViewShown());

        PreferenceManager.getDefaultSharedPreferences(fleksy).edit()
                .putString(fleksy.getString(R.string.magicButton_key), "\ue62a").commit();
        type(",");
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void userWordsReachTheSuggestions() throws Exception {
        WordStore.getInstance(fleksy).addWord("zyxwv", true);
        WordStore.getInstance(fleksy).updateDictionary();
        for (int i = 0; i < 100 && api.getDictionaryWordType("zyxwv") == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        type("z", "y");
        controller.handleKeyEvent(1236, 0.0);
        assertEquals("Zyxwv", text());

    }

    @Test
    public void longPressPopupTypesTheAlternative() {
        FLKey e = key(fleksy, "e");
        float offset = drawnY(keyboardView, 0);
        long down = SystemClock.uptimeMillis();
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, e.x, e.y + offset, 0));
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(13, api.getActiveKeyboardID());
        FLKey accent = key(fleksy, "\u00e9");
        long now = SystemClock.uptimeMillis();
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, now, MotionEvent.ACTION_MOVE, accent.x, accent.y + offset, 0));
        keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, now + 20, MotionEvent.ACTION_UP, accent.x, accent.y + offset, 0));
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("\u00c9", text());
        assertEquals(1, api.getActiveKeyboardID());
    }

    @Test
    public void swipeOnTheSpaceBarSwitchesLanguage() throws Exception {
        LanguagePackManager languages = LanguagePackManager.getInstance(fleksy);
        File packs = new File(languages.getResourcesDir());
        packs.mkdirs();
        try (FileWriter pack = new FileWriter(new File(packs, "resourceArchive-de-DE.jet"))) {
            pack.write("#version=1.0\n#layouts=QWERTZ\nhallo\nhaus\n");
        }
        languages.finishDownload("resourceArchive-de-DE.jet", "1.0");
        startOn(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_SEARCH);
        assertTrue(controller.isPredictionEnabled());
        swipe(key(fleksy, " "), 200, 0);
        assertEquals("de-DE", fleksy.getCurrentLanguage());
        LanguagePager label = LauncherTest.findView(keyboardView, LanguagePager.class, null);
        assertEquals(LanguagePager.getSelectedPosition(), label.getCurrentItem());
        assertEquals("de-DE", label.getLanguageAt(label.getCurrentItem()).getLanguageCode());
        type("h", "a");
        controller.handleKeyEvent(1236, 0.0);
        assertTrue(text(), text().equals("Hallo") || text().equals("Haus"));
    }

    @Test
    public void withoutComposingRegionTheTextIsCommittedAndDeleted() throws Exception {
        startOn(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);
        assertFalse(fleksy.allowComposingRegion());
        type("a", "b", "c");
        assertEquals("abc", text());
        type("\u232b");
        assertEquals("ab", text());
    }

    @Test
    public void withoutComposingRegionALongerSuggestionKeepsEveryLetter() throws Exception {
        startOn(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);
        type("h", "e", "l");
        swipe(key(fleksy, "g"), 0, 200);
        assertEquals("hello", text());
    }

    @Test
    public void movingTheCursorDropsTheSuggestions() {
        type("h", "e", "l");
        editor.setSelection(0);
        fleksy.onUpdateSelection(3, 3, 0, 0, -1, -1);
        controller.handleKeyEvent(1236, 0.0);
        assertEquals("Hel", text());
    }

    @Test
    public void dictionaryBroadcastsAddAndRemoveWords() {
        Intent add = new Intent("update_dictionary_broadcast");
        add.putStringArrayListExtra("added_words_key", new ArrayList<>(Arrays.asList("vvqq")));
        LocalBroadcastManager.getInstance(fleksy).sendBroadcast(add);
        ShadowLooper.idleMainLooper();
        assertEquals(1, api.getDictionaryWordType("vvqq"));
        Intent remove = new Intent("update_dictionary_broadcast");
        remove.putStringArrayListExtra("deleted_words_key", new ArrayList<>(Arrays.asList("vvqq")));
        LocalBroadcastManager.getInstance(fleksy).sendBroadcast(remove);
        ShadowLooper.idleMainLooper();
        assertEquals(0, api.getDictionaryWordType("vvqq"));
        type("v", "v");
        controller.handleKeyEvent(1236, 0.0);
        assertEquals("Vv", text());
    }

    @Test
    public void legacyAnalyticsGoToTheTracker() {
        ShadowLog.clear();
        EventTracker.logLanguageInterest("de-DE", true);
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv3")) {
            sent |= item.msg.contains("Language interest1: de-DE");
        }
        assertTrue(sent);
    }
}
