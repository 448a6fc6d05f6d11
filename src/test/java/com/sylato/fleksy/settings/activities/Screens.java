package com.sylato.fleksy.settings.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.InstallDate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Opens settings screens the way the app does and finds their rows. */
final class Screens {

    private Screens() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Fresh singletons for each test's application, and the keyboard enabled and default. */
    static void prepare() throws Exception {
        for (String name : new String[] {"com.sylato.fleksy.utils.settings.ShortcutManager",
                "com.sylato.fleksy.utils.settings.HotkeyManager", "com.sylato.fleksy.utils.settings.ExtensionManager",
                "com.sylato.fleksy.keyboard.WordStore", "com.sylato.fleksy.utils.UserStats",
                "com.sylato.fleksy.utils.InstallDate", "com.sylato.fleksy.extensionbar.ThemeManager",
                "com.sylato.fleksy.extensionbar.FontManager", "com.sylato.fleksy.utils.analytics.EventTracker",
                "com.sylato.fleksy.utils.billing.InventoryManager", "com.sylato.fleksy.cloud.sync.SyncManager",
                "com.sylato.fleksy.settings.languages.LanguagePackManager"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // the first launch is recorded when the app starts, before any screen opens
        InstallDate.getInstance(app());
        String service = "com.sylato.fleksy.keyboard.Fleksy";
        InputMethodManager imm = (InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(app().getPackageName(), service, "Fleksy", null)));
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                app().getPackageName() + "/" + service);
    }

    static <T extends Activity> T open(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The screen a drawer item of the main screen opens, as the user reaches it. */
    static <T extends Activity> T fromDrawer(int navId, Class<T> type) {
        prefs().edit().putBoolean(app().getString(R.string.ranLauncher), true)
                .putBoolean(app().getString(R.string.saw_migration_activity), true).commit();
        MainActivity main = open(MainActivity.class);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
        return started(main, type);
    }

    /** The screen a tap on the row opens. */
    static <T extends Activity> T linked(Activity from, View row, Class<T> type) {
        click(row);
        return started(from, type);
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        T activity = Robolectric.buildActivity(type, next).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The settings row whose title contains the text. */
    static View row(Activity activity, String title) {
        ViewGroup sections = (ViewGroup) activity.findViewById(R.id.sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View child = sections.getChildAt(i);
            TextView text = (TextView) (child instanceof TextView ? child : child.findViewById(R.id.section_text));
            if (text != null && text.getText().toString().contains(title)) {
                return child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity activity, int itemId) {
        MenuItem item = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        if (item == null) {
            item = new RoboMenuItem(itemId);
        }
        activity.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** The list rows of a BaseListActivity screen, the views with the given root id. */
    static List<View> listRows(Activity activity, int rowId) {
        List<View> rows = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.frame_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowId == 0 || list.getChildAt(i).getId() == rowId) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    /** The texts of the visible text views under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
