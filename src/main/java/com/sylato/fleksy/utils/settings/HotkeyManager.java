/*
 * Singleton that keeps hotkeys in the private "hotkey_prefs" file. Each hotkey is one entry keyed
 * by its numeric id, holding a JSON array of [enabled, label, text]. If that file did not exist
 * when the singleton was first built, a default set of hotkeys is written and the cloud timestamp
 * is reset to -1. Every save or remove stamps the current time under a cloud timestamp key in the
 * default preferences. loadHotkeys rebuilds the list sorted by id.
 */
package com.sylato.fleksy.utils.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.extensionbar.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class HotkeyManager {

    private static HotkeyManager instance = null;

    private Context context;
    private static String prefsName = "hotkey_prefs";
    private SharedPreferences prefs;
    private static int defaultHotkeyCount = 7;
    /**
     * Set by the constructor before getSharedPreferences can create the file; getInstance reads it
     * to decide on seeding.
     */
    private static boolean prefsFileExists = true;

    public static HotkeyManager getInstance(Context context) {
        synchronized (HotkeyManager.class) {
            if (instance == null) {

                instance = new HotkeyManager(context.getApplicationContext());
                ThemeManager themeManager = ThemeManager.getInstance(context);
                // Seeding goes through saveHotkey, which stamps the current time. The final
                // setCloudTimestamp(-1) therefore overrides that stamp.
                if (!prefsFileExists) {
                    String message;

                    Account[] accounts = AccountManager.get(instance.context).getAccounts();
                    String email = null;
                    for (Account account : accounts) {
                        if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                            email = account.name;
                            break;
                        }
                    }

                    // Ids are assigned consecutively from 0. Without an e-mail account the globe
                    // hotkey gets id 0, giving six defaults instead of seven.
                    int key = 0;

                    // The mail hotkey is only added when an account e-mail was found
                    if (email != null && !email.isEmpty()) {
                        instance.saveHotkey(new Hotkey(key++, true, themeManager.getStringValue(R.string.icon_mail), email));
                    }

                    instance.saveHotkey(new Hotkey(key++, true, themeManager.getStringValue(R.string.icon_globe), ".com"));

                    // The message is the label's character repeated five times.
                    message = "\uD83D\uDE0A\uD83D\uDE0A\uD83D\uDE0A\uD83D\uDE0A\uD83D\uDE0A";
                    instance.saveHotkey(new Hotkey(key++, false, "\uD83D\uDE0A", message));

                    message = "#HappyTyping";
                    instance.saveHotkey(new Hotkey(key++, false, "#", message));

                    String label = themeManager.getStringValue(R.string.icon_emoji_emoticon);
                    String emoticon = "(⊙_⊙)";
                    instance.saveHotkey(new Hotkey(key++, true, label, emoticon));

                    message = "\uD83D\uDC4D";
                    instance.saveHotkey(new Hotkey(key++, false, message, message));

                    message = "?";
                    instance.saveHotkey(new Hotkey(key++, false, message, message));

                    // -1 is also the value getCloudTimestamp returns when nothing is stored.
                    instance.setCloudTimestamp(-1);
                }

            }
        }
        return instance;
    }


    private HotkeyManager(Context context) {

        this.context = context;
        try {
            String packageName = context.getPackageName();
            // Checks for the preferences XML directly under the app data directory. Any exception
            // leaves the previous value, true by default, so no seeding happens.
            prefsFileExists = new File(context.getApplicationInfo().dataDir + "/shared_prefs/"+prefsName+".xml").exists();
        } catch (Exception e) {}

        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

    }

    public static final String indexLabel(int i) {
        // Converts a 0-based id to a 1-based label, so id 2 gives "3".
        return String.valueOf(i + 1);
    }

    /**
     * Stores the raw label and text rather than their fallback forms. Saving an existing id
     * overwrites that entry, and commit returns whether the write succeeded.
     */
    public boolean saveHotkey(Hotkey hotkey) {
        touchTimestamp();
        JSONArray value = new JSONArray();
        value.put(hotkey.isOn());
        value.put(hotkey.getLabel(false));
        value.put(hotkey.getText(false));
        String key = String.valueOf(hotkey.getId());
        return prefs.edit().putString(key, value.toString()).commit();
    }

    public boolean removeHotkey(Hotkey hotkey) {
        touchTimestamp();
        return prefs.edit().remove(String.valueOf(hotkey.getId())).commit();
    }

    public boolean clearHotkeys() {
        // Leaves the cloud timestamp untouched, unlike save and remove.
        return prefs.edit().clear().commit();
    }

    public ArrayList<Hotkey> loadHotkeys() {
        @SuppressWarnings("unchecked")
        HashMap<String,String> hotkeyMap = (HashMap<String, String>) prefs.getAll();

        ArrayList<Hotkey> hotkeys = new ArrayList<>();
        for (Map.Entry<String,String> p : hotkeyMap.entrySet()) {
            try {
                JSONArray val = new JSONArray(p.getValue());
                // A value that is not a JSON array with a boolean and two strings throws
                // JSONException and is skipped.
                hotkeys.add(new Hotkey(Integer.valueOf(p.getKey()), val.getBoolean(0), val.getString(1), val.getString(2)));
            } catch (JSONException e) {}
        }
        // The preference map has no defined order, so the list is sorted by id.
        Collections.sort(hotkeys);
        return hotkeys;

    }

    public long getCloudTimestamp() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong(context.getString(R.string.hotkeys_timestamp_cloud_key), -1);
    }

    public void setCloudTimestamp(long timestamp) {
        // apply writes asynchronously, unlike the commit calls used for the hotkey entries.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(context.getString(R.string.hotkeys_timestamp_cloud_key), timestamp).apply();
    }

    private void touchTimestamp() {
        setCloudTimestamp(System.currentTimeMillis());
    }

    private String getAccountEmail() {
        // Returns the first account name that matches the e-mail pattern, or null if there is
        // none.
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Raw Comparable: compareTo casts its argument, so comparing with a non-Hotkey throws
     * ClassCastException. Ordering uses the id only.
     */
    public final static class Hotkey implements Comparable {
        private int hotkeyId;
        private boolean enabled;
        private String label, text;

        public Hotkey(int id, boolean enabled, String label, String text) {
            this.hotkeyId = id;
            this.enabled = enabled;
            this.label = label;
            this.text = text;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public int getId() {
            return hotkeyId;
        }

        public boolean isBlank() {
            return text.isEmpty() && label.isEmpty();
        }

        public String getText(boolean isEmptyAware) {
            String snippetText = text;
            // With isEmptyAware, empty text is shown as "empty".
            if (text.isEmpty() && isEmptyAware) {
                snippetText = "empty";
            }
            return snippetText ;
        }

        public String getLabel(boolean isEmptyAware) {
            String snippetLabel = label;
            // With isEmptyAware, an empty label falls back to the 1-based index label.
            if (label.isEmpty() && isEmptyAware) {
                snippetLabel = indexLabel(hotkeyId);
            }
            return snippetLabel;
        }

        public boolean isOn() {
            return enabled;
        }

        @Override
        public int compareTo(Object h) {
            return compareById((Hotkey) h);
        }
        private int compareById(Hotkey h) {
            return this.hotkeyId > h.hotkeyId ? 1 : this.hotkeyId == h.hotkeyId ? 0 : -1;
        }
    }
}
