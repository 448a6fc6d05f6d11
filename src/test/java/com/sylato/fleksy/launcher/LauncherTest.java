package com.sylato.fleksy.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.tutorial.activities.TutorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The keyboard setup wizard as the app starts it, and the cloud sign-in of the launcher screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    static final String KEYBOARD = "com.sylato.fleksy.keyboard.Fleksy";
    private Application app;
    private SharedPreferences prefs;

    /** The app's singletons would otherwise keep the context of an earlier test. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[]{"extensionbar.FontManager", "extensionbar.ThemeManager", "extensionbar.FeedbackPlayer",
                "settings.languages.LanguagePackManager", "keyboard.WordStore", "keyboard.UserWordList", "keyboard.Fleksy",
                "utils.settings.ShortcutManager", "utils.analytics.EventTracker", "personalization.PersonalizationStore",
                "utils.abtest.AbTestManager", "utils.InstallDate", "utils.EventHub", "utils.UserStats", "utils.TrialManager",
                "utils.billing.InventoryManager", "cloud.sync.SyncManager"}) {
            Class<?> type = Class.forName("com.sylato.fleksy." + name);
            for (Field field : type.getDeclaredFields()) {
                if ((field.getName().equals("instance") || field.getName().equals("sharedInstance"))
                        && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        com.sylato.fleksy.extensionbar.FeedbackPlayer.release();
    }

    public static void makeDefault(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(context, KEYBOARD).flattenToShortString());
    }

    public static void enable(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(context.getPackageName(), KEYBOARD, "Fleksy", null)));
    }

    /** Saves a PNG of the screen under target/screens, as the start command does. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    @Before
    public void setUp() throws Exception {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void firstRunWalksFromActivateToEnableToTheTutorial() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = started(main, LauncherActivity.class);
        assertTrue(main.isFinishing());

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        TextView title = launcher.findViewById(R.id.text_step);
        launcher.onWindowFocusChanged(true);
        idle();
        assertEquals(app.getString(R.string.ACT) + " " + app.getString(R.string.app_name), title.getText().toString());
        screenshot(launcher, "launcher-activate");

        // step "activate": a tap opens the input-method settings
        launcher.findViewById(R.id.layout_launcher).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());

        // step "enable": once enabled, a tap opens the picker and starts no screen
        enable(app);
        launcher.onWindowFocusChanged(true);
        idle();
        assertEquals(app.getString(R.string.ENA) + " " + app.getString(R.string.app_name), title.getText().toString());
        launcher.findViewById(R.id.layout_launcher).performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // default: the permissions are asked once, then the language / tutorial choice replaces the counter
        makeDefault(app);
        launcher.onWindowFocusChanged(true);
        idle();
        assertTrue(shadowOf(launcher).getLastRequestedPermission().requestedPermissions.length > 0);
        launcher.onWindowFocusChanged(true);
        idle();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.layout_language_chooser).getVisibility());
        assertEquals(View.INVISIBLE, launcher.findViewById(R.id.layout_circle_counter).getVisibility());
        assertEquals(app.getString(R.string.app_name), title.getText().toString());
        screenshot(launcher, "launcher-done");

        launcher.findViewById(R.id.text_done).performClick();
        assertTrue(prefs.getBoolean(app.getString(R.string.ranLauncher), false));
        assertTrue(launcher.isFinishing());
        started(launcher, TutorActivity.class);
    }

    @Test
    public void cloudSignInStoresThePickedAccountAndTheListChoice() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("bob@example.com", "com.google"));
        prefs.edit().putString("ab_test_cloud_state", "1C").commit();
        enable(app);
        makeDefault(app);

        // FLLauncherActivity: pick an account, opt out of the list
        FLLauncherActivity first = Robolectric.buildActivity(FLLauncherActivity.class).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screenshot(first, "launcher-cloud-sign-in");
        RadioButton bob = findView(dialog.getWindow().getDecorView(), RadioButton.class, "bob@example.com");
        bob.setChecked(true);
        findView(dialog.getWindow().getDecorView(), CheckBox.class, null).setChecked(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("bob@example.com", prefs.getString(app.getString(R.string.personalization_email_address), ""));
        assertTrue(prefs.getBoolean(app.getString(R.string.dataCollect_key), false));
        assertTrue(first.launched);
        started(first, TutorActivity.class);

        // FLLauncher2Activity: "not now" stores nothing and goes on to the tutorial
        prefs.edit().remove(app.getString(R.string.personalization_email_address)).commit();
        FLLauncher2Activity second = Robolectric.buildActivity(FLLauncher2Activity.class).setup().get();
        second.onWindowFocusChanged(true);
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("", prefs.getString(app.getString(R.string.personalization_email_address), ""));
        assertTrue(second.launched);
        started(second, TutorActivity.class);
    }

    /** The intent that opens the screen, directly or as MainActivity's child screen. */
    public static Intent started(Activity from, Class<?> screen) {
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            String child = next.getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name");
            if (screen.getName().equals(child != null ? child : next.getComponent() != null ? next.getComponent().getClassName() : null)) {
                return next;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    public static <T extends View> T findView(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().contains(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
