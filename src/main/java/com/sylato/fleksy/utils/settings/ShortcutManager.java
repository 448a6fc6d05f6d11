/*
 * Singleton that keeps text shortcuts in the private "shortcut_prefs" file, keyed by the typed
 * shortcut with the expansion as the value. It mirrors them into the native engine through
 * FleksyAPI when the shortcuts extension is active. On first creation with no preferences file on
 * disk, it seeds two defaults and resets the cloud timestamp to -1. Each add or remove stamps the
 * current time in the default preferences.
 */
package com.sylato.fleksy.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.Shortcut;
import com.sylato.fleksy.kb.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShortcutManager {

    private static ShortcutManager instance = null;
    private Context context;
    private static String prefsName = "shortcut_prefs";
    private SharedPreferences prefs;
    private static boolean prefsFileExists = true;


    private FleksyAPI api;

    public static ShortcutManager getInstance(Context context) {

        synchronized (ShortcutManager.class) {

            if (instance == null) {
                instance = new ShortcutManager(context.getApplicationContext());
                // addShortcut stamps the current time, so -1 is written after seeding to override
                // it.
                if (!prefsFileExists) {
                    instance.addShortcut("omw", "on my way");
                    instance.addShortcut("idontknow", "\uD83D\uDE48\uD83D\uDE49\uD83D\uDE4A");


                    instance.setCloudTimestamp(-1);
                }
            }
        }
        return instance;
    }

    private ShortcutManager(Context context) {

        this.context = context;
        try {
            String packageName = context.getPackageName();
            prefsFileExists = new File(context.getApplicationInfo().dataDir + "/shared_prefs/"+prefsName+".xml").exists();
        } catch (Exception e) {}

        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        api = new FleksyAPI();
    }

    private void addNativeShortcuts(Shortcut[] shortcuts) {
        // An UnsatisfiedLinkError is swallowed, so preference storage still works when the native
        // library is not available.
        try { api.addWordShortcuts(shortcuts); } catch (UnsatisfiedLinkError e) {}
    }

    private void removeNativeShortcuts(Shortcut[] shortcuts) {
        try { api.removeWordShortcuts(shortcuts); } catch (UnsatisfiedLinkError e) {}
    }


    public boolean addShortcut(String shortcutLeft, String shortcutRight) {

        Shortcut shortcut = new Shortcut(shortcutLeft, shortcutRight);

        ExtensionManager extensionManager = ExtensionManager.getInstance(context);
        // The native engine gets the shortcut only while the extension is active; the preference
        // is always written. Reusing a left side overwrites its expansion.
        if (extensionManager.isExtensionActive(R.string.extension_key_shortcuts)) {
            addNativeShortcuts(new Shortcut[] { shortcut });
        }

        touchTimestamp();

        return prefs.edit().putString(shortcutLeft, shortcutRight).commit();
    }

    public boolean removeShortcut(String shortcutLeft, String shortcutRight) {
        Shortcut shortcut = new Shortcut(shortcutLeft, shortcutRight);
        // Native removal happens whatever the extension state. The preference is removed by left
        // side alone.
        removeNativeShortcuts(new Shortcut[] { shortcut });
        touchTimestamp();
        return prefs.edit().remove(shortcutLeft).commit();
    }

    public boolean hasShortcut(String left) {
        return prefs.contains(left);
    }

    public ArrayList<Shortcut> getShortcuts(boolean forceAllShortcuts) {
        ArrayList<Shortcut> shortcutList = new ArrayList<>();

        ExtensionManager extensionManager = ExtensionManager.getInstance(context);
        // Returns an empty list while the extension is inactive unless forced. The order follows
        // the preference map, which is unspecified.
        if (extensionManager.isExtensionActive(R.string.extension_key_shortcuts) || forceAllShortcuts) {

            @SuppressWarnings("unchecked")
            HashMap<String,String> shortcutPrefs = (HashMap<String, String>) prefs.getAll();

            for (Map.Entry<String,String> p : shortcutPrefs.entrySet()) {
                shortcutList.add(new Shortcut(p.getKey(), p.getValue()));
            }
        }

        return shortcutList;
    }

    public void syncShortcuts() {
        ArrayList<Shortcut> shortcuts = getShortcuts(false);
        // While the extension is inactive this passes an empty array, so nothing is added
        // natively.
        addNativeShortcuts(shortcuts.toArray(new Shortcut[shortcuts.size()]));
    }
    public void removeAllShortcuts() {
        // Forced, so every stored shortcut is removed from the engine; the preferences themselves
        // are kept.
        ArrayList<Shortcut> shortcuts = getShortcuts(true);
        removeNativeShortcuts(shortcuts.toArray(new Shortcut[shortcuts.size()]));
    }

    public long getCloudTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 means no timestamp has been stored yet, matching the value written after seeding.
        return prefs.getLong(context.getString(R.string.shortcuts_timestamp_cloud_key), -1);
    }

    public void setCloudTimestamp(long timestamp) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.shortcuts_timestamp_cloud_key), timestamp).apply();
    }

    private void touchTimestamp() {
        setCloudTimestamp(System.currentTimeMillis());
    }
}
