package com.sylato.fleksy.speedtype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.keyboard.FleksyKeyboardTest;
import com.sylato.fleksy.launcher.LauncherTest;
import com.sylato.fleksy.session.GameSession;
import com.sylato.fleksy.settings.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The speed game played with the real keyboard service bound to its field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpeedGameTest {
    private static final String SAMPLE = "The razor-toothed piranhas of the genera Serrasalmus and Pygocentrus are the most ferocious freshwater fish in the world. In reality they seldom attack a human";
    private Application app;
    private SharedPreferences prefs;
    private Fleksy fleksy;
    private View keyboardView;
    private SpeedChallengeActivity game;

    @Before
    public void setUp() throws Exception {
        LauncherTest.resetSingletons();
        // frames come only as the clock moves, so the endless pulses and spins end each idle
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(15));
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        LauncherTest.enable(app);
        LauncherTest.makeDefault(app);
    }

    @After
    public void tearDown() {
        if (game != null) {
            game.timer.cancel();
        }
        Fleksy.speedGameActive = false;
        GameSession.keyCount = 0;
        ShadowChoreographer.reset();
    }

    private void openGame() {
        game = Robolectric.buildActivity(SpeedChallengeActivity.class).setup().get();
        idle(100);
        game.onWindowFocusChanged(true);
        idle(2000);
    }

    private void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(1000);
    }

    /** Advances the clock frame by frame, so animations run through. */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 15) {
            ShadowLooper.idleMainLooper(15, TimeUnit.MILLISECONDS);
        }
    }

    /** The keyboard serves the game's field, which asks for its keys to be counted. */
    private void bindKeyboard() throws Exception {
        fleksy = Robolectric.buildService(Fleksy.class).create().get();
        keyboardView = fleksy.onCreateInputView();
        FleksyKeyboardTest.startInput(fleksy, game.gameInput);
        idle(100);
    }

    private void tap(String label) {
        FLKey key = FleksyKeyboardTest.key(fleksy, label);
        FleksyKeyboardTest.touch(fleksy, keyboardView, key.x, key.y);
        idle(150);
    }

    /** Types the text key by key; a letter of the wrong case is deleted and typed again with shift. */
    private void type(String text) {
        for (char c : text.toCharArray()) {
            if (c == '-') {
                tap("123");
                tap("-");
                tap("abc");
            } else if (Character.isLetter(c)) {
                String letter = String.valueOf(Character.toLowerCase(c));
                tap(letter);
                String typed = game.gameInput.getText().toString();
                if (typed.charAt(typed.length() - 1) != c) {
                    tap("\u232b");
                    tap("\u21e7");
                    tap(letter);
                }
            } else {
                tap(String.valueOf(c));
            }
        }
    }

    @Test
    public void aRoundTypedWithTheKeyboardIsScoredAndSavedThenPlayedAgainAndShared() throws Exception {
        openGame();
        assertFalse(game.isFinishing());
        assertNotNull(LauncherTest.findView(game.getWindow().getDecorView(), android.widget.TextView.class, app.getString(R.string.worldRec)));
        LauncherTest.screenshot(game, "speed-intro");

        press(game.playButton);
        bindKeyboard();
        type(SAMPLE);
        idle(500);
        assertEquals(SAMPLE, game.gameInput.getText().toString());
        assertTrue(game.finished);
        assertEquals(View.VISIBLE, game.resultLabel.getVisibility());
        assertEquals(View.VISIBLE, game.statsRow.getVisibility());
        assertEquals(app.getString(R.string.again), game.playLabel.getText().toString());
        String full = app.getString(R.string.full);
        assertTrue(prefs.getString(app.getString(R.string.scores_key), "").startsWith(full + " "));
        idle(1500);
        LauncherTest.screenshot(game, "speed-result");

        // share the result screenshot
        if (game.shareRow.getVisibility() == View.VISIBLE) {
            StateImageView share = LauncherTest.findView(game.shareRow, StateImageView.class, null);
            long now = SystemClock.uptimeMillis();
            share.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            share.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
            Intent chooser = shadowOf(game).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/jpeg", send.getType());
            assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("FleksyImages"));
        }

        // play again: the results close and a new round is ready
        press(game.playButton);
        assertFalse(game.finished);
        assertEquals(View.GONE, game.resultLabel.getVisibility());
        assertEquals("", game.gameInput.getText().toString());
        assertEquals(app.getString(R.string.play), game.playLabel.getText().toString());
        // restart mid-round from the timer row
        game.gameInput.setText("The");
        assertTrue(game.started);
        press(game.restartButton);
        assertFalse(game.started);
        assertEquals("", game.gameInput.getText().toString());
    }

    @Test
    public void aRoundCountsOnlyPastItsKeyCountAndWithThisKeyboardAsDefault() throws Exception {
        openGame();
        press(game.playButton);
        bindKeyboard();
        // pasted text: too few key events, the round is thrown away
        game.gameInput.setText(SAMPLE);
        assertFalse(game.finished);
        assertEquals("", game.gameInput.getText().toString());
        assertFalse(prefs.contains(app.getString(R.string.scores_key)));

        // another keyboard as default: the game closes and the settings open
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.other.ime/.Keyboard");
        game.onWindowFocusChanged(true);
        assertTrue(game.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTimeSetsTheMedalAndTheScoreTakesItsPlaceInTheHallOfFame() throws Exception {
        prefs.edit().putString(app.getString(R.string.scores_key),
                "Ann 22.0 Bob 31.0 Cy 38.0 Di 45.0 Ed 52.0 Flo 60.0 Gus 70.0 Hal 80.0 Ivy 90.0 Jo 99.0").commit();
        openGame();
        press(game.playButton);
        bindKeyboard();
        game.gameInput.setText("The");
        // 35 s into the round: the timer moves the goal past the record and gold times
        game.elapsed = 35;
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle(10);
        }
        assertEquals("silver", game.currentTier.imageName);
        GameSession.keyCount = 140;
        game.gameInput.setText(SAMPLE);
        assertTrue(game.finished);
        assertEquals(app.getString(R.string.beatSilver), game.resultLabel.getText().toString());
        String[] saved = prefs.getString(app.getString(R.string.scores_key), "").split(" ");
        assertEquals(20, saved.length);
        assertEquals("Bob", saved[2]);
        assertEquals(app.getString(R.string.full), saved[4]);
        double time = Double.parseDouble(saved[5]);
        assertTrue(time >= 35 && time < 36);
        assertEquals("Cy", saved[6]);
        assertEquals("Ivy", saved[18]);
    }
}
