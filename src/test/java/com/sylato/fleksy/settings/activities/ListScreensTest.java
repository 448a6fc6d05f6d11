package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.Screens.click;
import static com.sylato.fleksy.settings.activities.Screens.listRows;
import static com.sylato.fleksy.settings.activities.Screens.menu;
import static com.sylato.fleksy.settings.activities.Screens.open;
import static com.sylato.fleksy.settings.activities.Screens.prefs;
import static com.sylato.fleksy.settings.activities.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sylato.fleksy.api.FLKey;
import com.sylato.fleksy.keyboard.Fleksy;
import com.sylato.fleksy.keyboard.FleksyKeyboardTest;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.standin.StandInEngine;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.MathUtils;
import com.sylato.fleksy.utils.UserStats;
import com.sylato.fleksy.utils.settings.HotkeyManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.utils.settings.ShortcutManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Before
    public void setUp() throws Exception {
        Screens.prepare();
    }

    private static EditText field(View screen, int layoutId) {
        return ((TextInputLayout) screen.findViewById(layoutId)).getEditText();
    }

    private static View rowWith(android.app.Activity screen, String text) {
        for (View row : listRows(screen, 0)) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** What typing the letters and a space on the keyboard writes in a new field. */
    private static String typed(String letters) throws Exception {
        prefs().edit().putBoolean(Screens.app().getString(R.string.autoCapsBox_key), false).commit();
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        EditText editor = new EditText(activity);
        activity.setContentView(editor);
        Fleksy fleksy = Robolectric.buildService(Fleksy.class).create().get();
        View keys = fleksy.onCreateInputView();
        FleksyKeyboardTest.startInput(fleksy, editor);
        for (String label : (letters + " ").split("")) {
            FLKey key = FleksyKeyboardTest.key(fleksy, label);
            FleksyKeyboardTest.touch(fleksy, keys, key.x, key.y);
            ShadowLooper.idleMainLooper();
        }
        return editor.getText().toString();
    }

    @Test
    public void dictionaryAddsListsAndDeletesWords() throws Exception {
        DictionaryActivity activity = Screens.fromDrawer(R.id.nav_dictionary, DictionaryActivity.class);
        View screen = activity.getWindow().getDecorView();
        EditText input = field(screen, R.id.input_layout);
        View add = screen.findViewById(R.id.action_button_add);

        input.setText("   ");
        assertFalse(add.isEnabled());
        assertFalse(activity.onEditorAction(input, EditorInfo.IME_ACTION_DONE, null));
        assertTrue(WordStore.getInstance(activity).getWords(true).isEmpty());

        input.setText("quokka");
        click(add);
        input.setText("wombat");
        assertTrue(activity.onEditorAction(input, EditorInfo.IME_ACTION_DONE, null));
        assertTrue(WordStore.getInstance(activity).getWords(true).contains("quokka"));
        assertTrue(rowWith(activity, "quokka") != null && rowWith(activity, "wombat") != null);
        assertEquals("", input.getText().toString());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        for (int i = 0; i < 100 && !StandInEngine.get().isUserWord("wombat"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(StandInEngine.get().isUserWord("wombat"));

        assertEquals(View.INVISIBLE, rowWith(activity, "quokka").findViewById(R.id.trash).getVisibility());
        menu(activity, R.id.menu_delete);
        click(rowWith(activity, "quokka").findViewById(R.id.trash));
        assertEquals(null, rowWith(activity, "quokka"));
        assertFalse(WordStore.getInstance(activity).getWords(true).contains("quokka"));
        assertEquals(activity.getString(R.string.removedWord), ShadowToast.getTextOfLatestToast());

        menu(activity, R.id.menu_delete_all);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(listRows(activity, 0).isEmpty());
        assertTrue(WordStore.getInstance(activity).getWords(true).isEmpty());
    }

    @Test
    public void shortcutsAddRefuseDuplicatesAndDelete() throws Exception {
        prefs().edit().putString(Screens.app().getString(R.string.active_extensions_key),
                Screens.app().getString(R.string.extension_key_shortcuts) + ":").commit();
        ShortcutsActivity activity = open(ShortcutsActivity.class);
        View screen = activity.getWindow().getDecorView();
        View add = screen.findViewById(R.id.action_button_add);

        field(screen, R.id.layout_short).setText("brb");
        field(screen, R.id.layout_long).setText("be right back");
        click(add);
        assertTrue(rowWith(activity, "be right back") != null);
        assertTrue(ShortcutManager.getInstance(activity).hasShortcut("brb"));
        assertEquals("be right back ", typed("brb"));

        field(screen, R.id.layout_short).setText("brb");
        field(screen, R.id.layout_long).setText("bathroom break");
        click(add);
        assertEquals(activity.getString(R.string.same_shortcut_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(null, rowWith(activity, "bathroom break"));

        menu(activity, R.id.menu_delete);
        click(rowWith(activity, "brb").findViewById(R.id.trash));
        assertFalse(ShortcutManager.getInstance(activity).hasShortcut("brb"));
        assertEquals("brb ", typed("brb"));
        assertEquals(null, rowWith(activity, "brb"));
    }

    @Test
    public void shortcutDoneKeyKeepsTheExistingShortcut() throws Exception {
        prefs().edit().putString(Screens.app().getString(R.string.active_extensions_key),
                Screens.app().getString(R.string.extension_key_shortcuts) + ":").commit();
        ShortcutsActivity activity = open(ShortcutsActivity.class);
        View screen = activity.getWindow().getDecorView();
        field(screen, R.id.layout_short).setText("brb");
        field(screen, R.id.layout_long).setText("be right back");
        click(screen.findViewById(R.id.action_button_add));

        field(screen, R.id.layout_short).setText("brb");
        field(screen, R.id.layout_long).setText("bathroom break");
        field(screen, R.id.layout_long).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(null, rowWith(activity, "bathroom break"));
        assertEquals("be right back ", typed("brb"));
    }

    @Test
    public void hotKeysShowSevenSlotsAndTheEditorSavesCompleteKeys() {
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(Screens.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.sylato.fleksy.keyboard.update.extensions"));
        ActivityController<HotKeysActivity> controller = Robolectric.buildActivity(HotKeysActivity.class).setup();
        HotKeysActivity hotKeys = controller.get();
        List<View> rows = listRows(hotKeys, R.id.hotkey_content);
        assertEquals(7, rows.size());

        click(rows.get(6));
        Intent edit = shadowOf(hotKeys).getNextStartedActivity();
        assertEquals(HotKeyEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(6, edit.getIntExtra("DEF_KEY", -1));

        ActivityController<HotKeyEditActivity> editor = Robolectric.buildActivity(HotKeyEditActivity.class, edit).setup();
        ((EditText) editor.get().findViewById(R.id.hotkey_text)).setText("hello");
        editor.pause();
        HotkeyManager.Hotkey saved = HotkeyManager.getInstance(hotKeys).loadHotkeys().get(6);
        assertEquals("hello", saved.getText(false));
        assertEquals("he", saved.getLabel(false));

        Intent blank = new Intent(edit).putExtra("DEF_KEY", 9);
        Robolectric.buildActivity(HotKeyEditActivity.class, blank).setup().pause();
        assertEquals(7, HotkeyManager.getInstance(hotKeys).loadHotkeys().size());

        controller.pause().resume();
        assertTrue(texts(listRows(hotKeys, R.id.hotkey_content).get(6)).contains("hello"));
        menu(hotKeys, R.id.menu_delete);
        click(listRows(hotKeys, R.id.hotkey_content).get(0).findViewById(R.id.trash));
        assertEquals(1, HotkeyManager.getInstance(hotKeys).loadHotkeys().get(0).getId());

        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void reopenedHotKeyIconFollowsTheNewText() {
        ActivityController<HotKeysActivity> controller = Robolectric.buildActivity(HotKeysActivity.class).setup();
        click(listRows(controller.get(), R.id.hotkey_content).get(6));
        ActivityController<HotKeyEditActivity> editor = Robolectric.buildActivity(HotKeyEditActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        ((EditText) editor.get().findViewById(R.id.hotkey_text)).setText("hello");
        editor.pause();

        controller.pause().resume();
        click(listRows(controller.get(), R.id.hotkey_content).get(6));
        editor = Robolectric.buildActivity(HotKeyEditActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup();
        ((EditText) editor.get().findViewById(R.id.hotkey_text)).setText("bye");
        editor.pause();
        assertEquals("by", HotkeyManager.getInstance(controller.get()).loadHotkeys().get(6).getLabel(false));
    }

    @Test
    public void badgesShowStatsAndBadgesThatExpandShareAndMute() {
        UserStats.getInstance(Screens.app()).setCount("numOfCC", 1234);
        BadgesStatsActivity badges = Screens.fromDrawer(R.id.nav_badgesAndStats, BadgesStatsActivity.class);
        assertEquals(MathUtils.formatCount(1234), ((TextView) badges.findViewById(R.id.nums_typos)).getText().toString());
        List<View> rows = listRows(badges, R.id.badge_content);
        assertEquals(AchievementUtils.getAchievementsByState(badges).size(), rows.size());

        View twittastic = null;
        for (View row : rows) {
            if (texts(row).contains(Achievement.TWITTASTIC.getAchievement().getTitle(badges))) {
                twittastic = row;
            }
        }
        assertEquals(View.GONE, twittastic.findViewById(R.id.badge_extras).getVisibility());
        click(twittastic);
        assertEquals(View.VISIBLE, twittastic.findViewById(R.id.badge_extras).getVisibility());
        click(twittastic.findViewById(R.id.badge_share));
        assertTrue(AchievementUtils.isUnlocked(badges, Achievement.TWITTASTIC));
        assertTrue(shadowOf(badges).getNextStartedActivity() != null);

        menu(badges, R.id.menu_notify);
        assertFalse(prefs().getBoolean(badges.getString(R.string.mute_achievement_notifications_key), true));
        assertEquals(badges.getString(R.string.badgeMuted), ShadowToast.getTextOfLatestToast());
    }
}
