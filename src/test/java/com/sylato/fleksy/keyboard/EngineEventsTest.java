package com.sylato.fleksy.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.extensionbar.ActionTypes;
import com.sylato.fleksy.extensionbar.PanelsTest;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.launcher.LauncherTest;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.views.appbar.WordBar;
import com.sylato.fleksy.utils.settings.ExtensionManager;
import com.sylato.fleksy.utils.unlock.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * What the engine sends from typing reaches its panels: the keyboard service bound to an
 * EditText, typed on with taps on the drawn keys, with the stand-in engine behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineEventsTest {
    private Activity activity;
    private SharedPreferences prefs;
    private Fleksy fleksy;
    private EditText editor;
    private View keyboardView;

    @Before
    public void setUp() throws Exception {
        LauncherTest.resetSingletons();
        Field extensions = ExtensionManager.class.getDeclaredField("instance");
        extensions.setAccessible(true);
        extensions.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void start(int... extensions) throws Exception {
        StringBuilder active = new StringBuilder();
        for (int extension : extensions) active.append(activity.getString(extension)).append(':');
        prefs.edit().putString(activity.getString(R.string.active_extensions_key), active.toString()).commit();
        editor = new EditText(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(editor);
        activity.setContentView(root);
        fleksy = Robolectric.buildService(Fleksy.class).create().get();
        keyboardView = fleksy.onCreateInputView();
        if (keyboardView.getParent() != null) ((ViewGroup) keyboardView.getParent()).removeView(keyboardView);
        // The extension row builds its pages only once attached to a window.
        root.addView(keyboardView);
        FleksyKeyboardTest.startInput(fleksy, editor);
        PanelsTest.layout(keyboardView);
    }

    /** Japanese shows the next-word bar; its pack here is a short word list. */
    private void startJapanese(String words) throws Exception {
        LanguagePackManager languages = LanguagePackManager.getInstance(activity);
        new File(languages.getResourcesDir()).mkdirs();
        try (FileWriter pack = new FileWriter(new File(languages.getResourcesDir(), "resourceArchive-ja-JP.jet"))) {
            pack.write("#version=1.0\n#layouts=QWERTY\n" + words);
        }
        languages.finishDownload("resourceArchive-ja-JP.jet", "1.0");
        prefs.edit().putString(activity.getString(R.string.languageCode_key), "ja-JP").commit();
        start(R.string.extension_key_next_word_prediction);
    }

    /** Types "ha " with the pack's next words and opens the word bar's grid with its toggle. */
    private ActionTypes openWordGrid(String words) throws Exception {
        startJapanese(words);
        type("h", "a", " ");
        View toggle = null;
        for (WordBar bar : all(keyboardView, WordBar.class, new ArrayList<>())) {
            if (bar.findViewById(R.id.extensionAction).isShown()) toggle = bar.findViewById(R.id.extensionAction);
        }
        assertNotNull(toggle);
        tap(toggle);
        PanelsTest.layout(keyboardView);
        return LauncherTest.findView(keyboardView, ActionTypes.class, null);
    }

    /** The words typed here keep off the top row, whose drawn keys the laid-out view places lower than its touches. */
    private void type(String... labels) {
        for (String label : labels) {
            FLKey key = FleksyKeyboardTest.key(fleksy, label);
            FleksyKeyboardTest.touch(fleksy, keyboardView, key.x, key.y);
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        }
        PanelsTest.layout(keyboardView);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    private static <T extends View> ArrayList<T> all(View root, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void afterACommittedWordTheNextWordBarShowsWhatFollowedItAndThePacksWords() throws Exception {
        startJapanese("desu\nmasu\n");
        type("h", "a", "n", "a", " ", "s", "a", "k", "a", " ", "h", "a", "n", "a", " ");
        View followed = keyboardView.findViewWithTag("saka");
        assertNotNull(followed);
        assertTrue(followed.isShown());
        assertTrue(keyboardView.findViewWithTag("desu").isShown());
        tap(followed);
        assertEquals("Hana saka hana saka", editor.getText().toString());
    }

    @Test
    public void theWordBarsGridShowsTheNextWordsGroupedByLetter() throws Exception {
        ActionTypes panel = openWordGrid("arigatou\nkonnichiwa\nsayounara\nohayou\nandesu\n");
        assertEquals(ActionTypes.ActionType.CANDY2D, panel.getCurrentType());
        GridView grid = LauncherTest.findView(panel, GridView.class, null);
        assertEquals("arigatou", grid.getChildAt(0).getTag());
        assertEquals("andesu", grid.getChildAt(1).getTag());
        tap(grid.getChildAt(1));
        assertEquals("Ha andesu", editor.getText().toString());
        assertFalse(fleksy.getKeyboardController().isCandyStateActive(ActionTypes.ActionType.CANDY2D));
    }

    @Test
    public void aNextWordThatOverflowsTheBarIsStillReachedThroughTheGrid() throws Exception {
        tap(openWordGrid("wonderful\nbeautiful\nwow\n").findViewWithTag("wow"));
        assertEquals("Ha wow", editor.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongNextWordStillFillsTheWordBarsGrid() throws Exception {
        // 17 letters: the grid's columns would drop to round(7 / 17) = 0
        ActionTypes panel = openWordGrid("arigatougozaimasu\nkonnichiwa\n");
        assertEquals("arigatougozaimasu", LauncherTest.findView(panel, GridView.class, null).getChildAt(0).getTag());
    }

    @Test
    public void typedWordsCountIntoTheStatsAndTheirBadges() throws Exception {
        start();
        type("h", "a", "s", " ");
        SharedPreferences stats = activity.getSharedPreferences("userStatsList", Context.MODE_PRIVATE);
        for (int i = 0; i < 800 && Achievement.BRONZE_CARD.getProgress(activity) == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, stats.getInt("numOfWT", 0));
        assertEquals(1, Achievement.BRONZE_CARD.getProgress(activity));
    }

    @Test
    public void theMicKeyStartsAndStopsSpeechInput() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        prefs.edit().putString(activity.getString(R.string.magicButton_key), activity.getString(R.string.icon_mic_on)).commit();
        start();
        type(",");
        assertTrue(Fleksy.micEnabled);
        ShadowSpeechRecognizer speech = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", speech.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("good morning")));
        speech.triggerOnResults(results);
        assertEquals("good morning", editor.getText().toString());
        assertFalse(Fleksy.micEnabled);
        type(",");
        assertTrue(Fleksy.micEnabled);
        type(",");
        assertFalse(Fleksy.micEnabled);
    }
}
