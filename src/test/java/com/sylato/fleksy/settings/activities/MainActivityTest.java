package com.sylato.fleksy.settings.activities;

import static com.sylato.fleksy.settings.activities.MainAppSupport.app;
import static com.sylato.fleksy.settings.activities.MainAppSupport.openMain;
import static com.sylato.fleksy.settings.activities.MainAppSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.launcher.LauncherActivity;
import com.sylato.fleksy.tutorial.activities.TutorActivity;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        MainAppSupport.prepare(true, true);
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null
                : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void firstRunGoesToKeyboardSetup() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.List<String> started = new java.util.ArrayList<>();
        for (String name = next(activity); name != null; name = next(activity)) {
            started.add(name);
        }
        assertTrue(started.toString(), started.contains(LauncherActivity.class.getName()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterSetupShowsDrawerAndStoreTabs() throws Exception {
        MainActivity activity = openMain(null);
        assertFalse(activity.isFinishing());
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tabTheme), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.tabSize), tabs.getTabAt(2).getText().toString());
        assertNotNull(drawer(activity).findItem(R.id.nav_settings));
        assertNull(drawer(activity).findItem(R.id.nav_debug));
        MainAppSupport.screenshot(activity, "main");
    }

    @Test
    @Config(qualifiers = "w300dp-h400dp")
    public void smallScreenGetsTheWatchScreen() {
        MainActivity activity = openMain(null);
        assertEquals(WatchActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldPackageOffersMigrationOnce() {
        prefs().edit().putBoolean(app().getString(R.string.ranLauncher), true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Intent migration = shadowOf(app()).getNextStartedActivity();
        assertEquals(MigrationActivity.class.getName(),
                migration.getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name"));
        shadowOf(app()).clearNextStartedActivities();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity activity = openMain(null);
        shadowOf(activity).clearNextStartedActivities();
        int[] items = {R.id.nav_personalize, R.id.nav_dictionary, R.id.nav_badgesAndStats, R.id.nav_tutorial,
                R.id.nav_languages, R.id.nav_settings};
        Class<?>[] screens = {PersonalizeActivity.class, DictionaryActivity.class, BadgesStatsActivity.class,
                TutorActivity.class, LanguagesActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(activity.onNavigationItemSelected(drawer(activity).findItem(items[i])));
            assertEquals(screens[i].getName(), next(activity));
        }
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_help));
        assertEquals("https://typewell.uservoice.example", next(activity));
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_follow));
        assertEquals("https://twitter.com/intent/user?screen_name=typewell", next(activity));
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_privacy));
        assertEquals("http://privacy.typewell.example", next(activity));
    }

    @Test
    public void debugEntryOnlyWhenEnabled() {
        prefs().edit().putBoolean(app().getString(R.string.showDebugFrag_key), true).commit();
        MainActivity activity = openMain(null);
        shadowOf(activity).clearNextStartedActivities();
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_debug));
        assertEquals(DebugActivity.class.getName(), next(activity));
    }

    @Test
    public void childExtraOpensThatScreen() {
        Intent intent = NotificationIntents.createMainIntent(app(), SettingsActivity.class);
        MainActivity activity = openMain(intent);
        assertEquals(SettingsActivity.class.getName(), next(activity));
        activity.onNewIntent(NotificationIntents.createMainIntent(app(), HotKeysActivity.class));
        assertEquals(HotKeysActivity.class.getName(), next(activity));
    }

    @Test
    public void cloudSignInThenCloudEntries() {
        MainActivity activity = openMain(null);
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.user_data).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@mail.example"));
        assertEquals("user@mail.example", CloudAccounts.getAccountEmail(activity));

        activity.findViewById(R.id.user_data).performClick();
        assertNotNull(drawer(activity).findItem(R.id.nav_sync));
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_sync));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.sync_now_toast), ShadowToast.getTextOfLatestToast());
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_restore));
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.restore_purchases_toast), ShadowToast.getTextOfLatestToast());
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_signOut));
        assertFalse(CloudAccounts.isSignedIn(activity));
        assertNotNull(drawer(activity).findItem(R.id.nav_settings));
    }

    private static void type(EditText input, String text, int action) {
        input.setText(text);
        input.onEditorAction(action);
    }

    @Test
    public void secretCodesUnlockThemes() {
        MainActivity activity = openMain(null);
        EditText input = activity.findViewById(R.id.input_text);
        String themes = activity.getString(R.string.themes_key);

        type(input, "not a code", EditorInfo.IME_ACTION_DONE);
        type(input, activity.getString(R.string.look_hint), EditorInfo.IME_ACTION_NEXT);
        assertFalse(prefs().contains(activity.getString(R.string.earned_CL)));
        assertFalse(prefs().contains(themes));

        type(input, activity.getString(R.string.look_hint), EditorInfo.IME_ACTION_DONE);
        assertTrue(prefs().getBoolean(activity.getString(R.string.earned_CL), false));
        assertEquals(activity.getString(R.string.theme_name_classical), prefs().getString(themes, null));
        assertEquals(activity.getString(R.string.cl_hint), input.getHint().toString());
        assertEquals("", input.getText().toString());

        type(input, activity.getString(R.string.cl_hint), EditorInfo.IME_ACTION_DONE);
        assertTrue(prefs().getBoolean(activity.getString(R.string.earned_SP), false));
        assertEquals(activity.getString(R.string.theme_name_specialty), prefs().getString(themes, null));

        type(input, activity.getString(R.string.chameleon_hint), EditorInfo.IME_ACTION_DONE);
        assertTrue(prefs().getBoolean(activity.getString(R.string.earned_CX), false));
        assertEquals(activity.getString(R.string.theme_name_chameleon), prefs().getString(themes, null));
    }
}
