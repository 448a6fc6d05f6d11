package com.sylato.fleksy.keyboard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sylato.fleksy.SDKImpl.KeyInfo;
import com.sylato.fleksy.extensionbar.FeedbackPlayer;
import com.sylato.fleksy.extensionbar.LanguagePagerBar;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.colors.FloatingWindowView;
import com.sylato.fleksy.ui.views.colors.KeyboardOverlay;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The keyboard's look and feel, each job run through the keyboard service as it is bound to an
 * editor: theme colours, click and vibration, tile switching,
 * fading icons and home-row band, and the keyboard size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardLookTest {

    private Application app;
    private SharedPreferences prefs;
    private Fleksy keyboard;
    private View input;
    private FrameLayout frame;

    @Before
    public void setUp() throws Exception {
        resetPlayer();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The player and the store are one per process; each test has a fresh application and preferences. */
    private static void resetPlayer() throws Exception {
        Field player = FeedbackPlayer.class.getDeclaredField("instance");
        player.setAccessible(true);
        player.set(null, null);
        Field store = InventoryManager.class.getDeclaredField("sharedInstance");
        store.setAccessible(true);
        store.set(null, null);
        FeedbackPlayer.release();
    }

    @After
    public void tearDown() throws Exception {
        resetPlayer();
        new File(ThemeManager.getInstance(app).getUserThemesPath()).delete();
        ThemeManager.getInstance(app).reloadUserThemes();
        ThemeManager.getInstance(app).applyTheme(ThemeManager.getDefaultThemeName());
        FLVars.updateSize(false, false, app.getString(R.string.size_l), app);
    }

    /** Binds the keyboard service to an editor of the given app, as the system does. */
    private void startKeyboard(String packageName) {
        if (keyboard == null) {
            keyboard = Robolectric.buildService(Fleksy.class).create().get();
            ShadowLooper.idleMainLooper();
        }
        EditorInfo info = new EditorInfo();
        info.packageName = packageName;
        info.inputType = new EditText(app).getInputType();
        if (input == null) {
            input = keyboard.onCreateInputView();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            frame = new FrameLayout(host);
            host.setContentView(frame);
            frame.addView(input);
        }
        keyboard.onStartInputView(info, false);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private Bitmap draw() {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        frame.layout(0, 0, frame.getMeasuredWidth(), frame.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(frame.getWidth(), 1), Math.max(frame.getHeight(), 1), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void save(Bitmap bitmap, String name) {
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "look-" + name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel == color) {
                n++;
            }
        }
        return n;
    }

    private List<KeyboardOverlay> overlays() {
        List<KeyboardOverlay> found = new ArrayList<>();
        collect(input, found);
        return found;
    }

    private static void collect(View view, List<KeyboardOverlay> found) {
        if (view instanceof KeyboardOverlay) {
            found.add((KeyboardOverlay) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private KeyboardOverlay activeOverlay() {
        for (KeyboardOverlay overlay : overlays()) {
            if (overlay.getVisibility() == View.VISIBLE && overlay.hasKey(keyboard.getFleksyApi().getActiveKeyboardID())) {
                return overlay;
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        input.dispatchTouchEvent(event);
        event.recycle();
    }

    private float[] screenPoint(KeyInfo key) {
        KeyboardOverlay overlay = activeOverlay();
        int[] at = new int[2];
        int[] base = new int[2];
        overlay.getLocationInWindow(at);
        input.getLocationInWindow(base);
        return new float[]{key.x + at[0] - base[0], key.y + at[1] - base[1]};
    }

    private int color(String value) {
        return Color.parseColor(value);
    }

    /** Earns the badge that unlocks a theme; the store's inventory then counts it as owned. */
    private void earn(Achievement badge) {
        AchievementUtils.showUnlock(app, badge);
        InventoryManager.getInstance(app).getInventoryItems();
    }

    @Test
    @Config(qualifiers = "land")
    public void keyboardDrawsTheChosenThemeOnlyWhenItIsFreeOrOwned() throws Exception {
        startKeyboard(app.getPackageName());
        Bitmap deepBlue = draw();
        save(deepBlue, "deep-blue");
        assertTrue(count(deepBlue, color("#FF1E5BB8")) > 100);

        // a paid theme picked in the store but not bought: the keyboard stays on the default
        String themesKey = app.getString(R.string.themes_key);
        prefs.edit().putString(themesKey, app.getString(R.string.theme_name_material_dark)).commit();
        startKeyboard(app.getPackageName());
        Bitmap unowned = draw();
        assertEquals(0, count(unowned, color("#FF424242")));
        assertTrue(count(unowned, color("#FF1E5BB8")) > 100);
        assertEquals(ThemeManager.getDefaultThemeName(), prefs.getString(themesKey, null));

        earn(Achievement.RANK1);
        prefs.edit().putString(themesKey, app.getString(R.string.theme_name_material_dark)).commit();
        startKeyboard(app.getPackageName());
        Bitmap dark = draw();
        save(dark, "material-dark");
        assertTrue(count(dark, color("#FF424242")) > 100);
        assertEquals(0, count(dark, color("#FF1E5BB8")));

        File file = new File(ThemeManager.getInstance(app).getUserThemesPath());
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"Mine\":{\"name\":\"Mine\",\"colors\":{\"inner_btn\":\"#FF00C853\",\"letters\":\"#FFFFFFFF\"},"
                    + "\"background\":{\"gradient\":[\"#FF101010\"]}}}");
        }
        ThemeManager.getInstance(app).reloadUserThemes();
        prefs.edit().putString(app.getString(R.string.themes_key), "Mine").commit();
        startKeyboard(app.getPackageName());
        assertTrue(count(draw(), color("#FF00C853")) > 100);
    }

    @Test
    @Config(qualifiers = "land")
    public void chameleonThemeTakesTheColoursOfTheAppBeingTypedIn() {
        earn(Achievement.RANK3);
        prefs.edit().putString(app.getString(R.string.themes_key), app.getString(R.string.theme_name_chameleon)).commit();
        startKeyboard("com.google.android.gm");
        Bitmap bitmap = draw();
        save(bitmap, "chameleon");
        assertTrue(count(bitmap, color("#FFD93025")) > 1000);
    }

    private List<FloatingWindowView> shownPopups() {
        List<FloatingWindowView> found = new ArrayList<>();
        WindowManager windows = (WindowManager) keyboard.getSystemService(Context.WINDOW_SERVICE);
        for (View view : Shadow.<ShadowWindowManagerImpl>extract(windows).getViews()) {
            if (view instanceof FloatingWindowView && view.getVisibility() == View.VISIBLE) {
                found.add((FloatingWindowView) view);
            }
        }
        return found;
    }

    @Test
    public void heldKeyPopsWithItsPopupAboveAndASwipeIsNotHighlighted() throws Exception {
        // the mini keyboard shows no letters; its keys pop up above the finger
        prefs.edit().putInt(app.getString(R.string.keyState_key), 4).commit();
        startKeyboard(app.getPackageName());
        com.sylato.fleksy.controller.KeyboardController controller = keyboard.getKeyboardController();
        // touches are placed the way the keyboard maps them, below the candy area
        float offset = controller.computeCandyHeight();
        KeyInfo g = controller.getKeyByName("g");
        touch(MotionEvent.ACTION_DOWN, g.x, g.y + offset);
        touch(MotionEvent.ACTION_MOVE, g.x + 150, g.y + offset);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(g.isSelected());
        touch(MotionEvent.ACTION_UP, g.x + 150, g.y + offset);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        KeyInfo t = controller.getKeyByName("t");
        touch(MotionEvent.ACTION_DOWN, t.x, t.y + offset);
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(t.isSelected());
        assertTrue(shownPopups().isEmpty());
        // held past the long-press delay, the key under the finger pops with its popup above it
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        KeyInfo held = controller.getKeyAt(t.x, t.y);
        assertTrue(held.isSelected());
        boolean above = false;
        for (FloatingWindowView popup : shownPopups()) {
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getLayoutParams();
            above |= Math.abs(at.x + at.width / 2f - held.x) <= 1 && at.y < held.y;
        }
        assertTrue(above);
        touch(MotionEvent.ACTION_UP, t.x, t.y + offset);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(held.isSelected());
    }

    @Test
    public void keyPressClicksAtTheSetVolumeAndVibratesForTheSetTime() throws Exception {
        prefs.edit().putBoolean(app.getString(R.string.soundBox_key), true)
                .putInt(app.getString(R.string.soundInt_key), 40)
                .putBoolean(app.getString(R.string.vibrateKeysBox_key), true)
                .putInt(app.getString(R.string.vibrateKeysInt_key), 25)
                .putBoolean(app.getString(R.string.vibrateBtnsBox_key), true)
                .putInt(app.getString(R.string.vibrateBtnsInt_key), 25).commit();
        startKeyboard(app.getPackageName());
        KeyInfo key = keyboard.getKeyboardController().getKeyByName("g");
        float[] at = screenPoint(key);
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
            touch(MotionEvent.ACTION_UP, at[0], at[1]);
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(25, Shadows.shadowOf(vibrator).getMilliseconds());
        Field pool = FeedbackPlayer.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        ShadowSoundPool sounds = Shadows.shadowOf((SoundPool) pool.get(null));
        List<ShadowSoundPool.Playback> plays = sounds.getResourcePlaybacks(R.raw.button_down);
        assertFalse(plays.isEmpty());
        assertEquals(0.4f, plays.get(0).leftVolume, 0.001f);

        // with sound off the click stays silent
        prefs.edit().putBoolean(app.getString(R.string.soundBox_key), false).commit();
        startKeyboard(app.getPackageName());
        sounds.clearPlayed();
        touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(MotionEvent.ACTION_UP, at[0], at[1]);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(sounds.getResourcePlaybacks(R.raw.button_down).isEmpty());
    }

    @Test
    public void tilesSwapWithTheKeyboard() {
        startKeyboard(app.getPackageName());
        KeyboardOverlay letters = activeOverlay();
        assertNotNull(letters);
        keyboard.getFleksyApi().setActiveKeyboard(2, false);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        KeyboardOverlay numbers = activeOverlay();
        assertNotNull(numbers);
        assertTrue(numbers.getKeyPage().containsKeyboardId(2));
        assertFalse(letters.getKeyPage().containsKeyboardId(2) && letters != numbers);
    }

    /** The space bar's language bar (visibility, alpha) and AC-off icon alpha once the fade has run. */
    private float[] fadedLook(int mode) throws Exception {
        prefs.edit().putString(app.getString(R.string.fadingIcons_key), app.getString(mode)).commit();
        startKeyboard(app.getPackageName());
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        ViewGroup layout = (ViewGroup) keyboard.getKeyboardController().getKeyboardView();
        View bar = null;
        for (int i = 0; i < layout.getChildCount(); i++) {
            bar = layout.getChildAt(i) instanceof LanguagePagerBar ? layout.getChildAt(i) : bar;
        }
        return new float[]{bar.getVisibility(), bar.getAlpha(), ((TextDrawable) field(activeOverlay(), "acOffIcon")).getAlphaFraction()};
    }

    @Test
    public void spaceBarInfoFadesPerSetting() throws Exception {
        // Two languages put the language bar on the space bar; with autocorrect off it shows the AC-off icon too.
        Field packs = LanguagePackManager.class.getDeclaredField("instance");
        packs.setAccessible(true);
        packs.set(null, null);
        app.getSharedPreferences("languagePacksOnDevice", Context.MODE_PRIVATE).edit()
                .putString("resourceArchive-en-US.jet", "4013.0").putString("resourceArchive-de-DE.jet", "4013.0").commit();
        prefs.edit().putBoolean(app.getString(R.string.autocorrect_key), false).commit();
        assertArrayEquals(new float[]{View.VISIBLE, 0f, 0f}, fadedLook(R.string.fadingIcons_default), 0.01f);
        assertArrayEquals(new float[]{View.VISIBLE, 0.2f, 0.5f}, fadedLook(R.string.fadingIcons_always), 0.01f);
        assertArrayEquals(new float[]{View.INVISIBLE, 0f, 0f}, fadedLook(R.string.fadingIcons_off), 0.01f);
    }

    @Test
    @Config(qualifiers = "land")
    public void homeRowBandShowsPerSetting() {
        prefs.edit().putBoolean(app.getString(R.string.homerow_key), true).commit();
        startKeyboard(app.getPackageName());
        Bitmap shown = draw();
        save(shown, "homerow");
        int band = count(shown, color("#FF1976D2"));
        prefs.edit().putBoolean(app.getString(R.string.homerow_key), false).commit();
        ShadowLooper.idleMainLooper();
        // what stays in the home-row colour is the space key
        assertTrue(band - count(draw(), color("#FF1976D2")) > 1000);
    }

    @Test
    public void sizeSettingSetsTheRowHeight() {
        startKeyboard(app.getPackageName());
        int large = input.getLayoutParams().height;
        prefs.edit().putString(app.getString(R.string.sizes_key_port), app.getString(R.string.size_s)).commit();
        startKeyboard(app.getPackageName());
        int small = input.getLayoutParams().height;
        assertTrue("large " + large + " small " + small, small < large);
    }
}
