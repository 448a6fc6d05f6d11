/*
 * Singleton over the default SharedPreferences and the extensions.json catalog. The constructor
 * indexes each catalog entry by its "key" field into extensionsJson. Queries combine the
 * colon-separated active-extension list in preferences with catalog flags such as "bar" and
 * "isPinned". The class also stores the pop color and a colon-separated list of launcher package
 * names. When that list is empty it falls back to installed packages from a fixed default list.
 */
package com.sylato.fleksy.utils.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtensionManager {

    private static final String extensionsFileName = "extensions.json";

    private static final int maxPinned = 5;
    /**
     * Catalog flag; with onlyBar, getExtensions keeps only extensions whose entry has it set to
     * true.
     */
    private static final String barKey = "bar";

    private static ExtensionManager instance = null;

    private Context context;
    private SharedPreferences prefs;
    private JSONObject extensionsJson;

    public static ExtensionManager getInstance(Context context) {
        synchronized (ExtensionManager.class) {
            // Created lazily under the class lock from the application context. The first caller's
            // context is the one kept; later contexts are ignored.
            instance = instance == null ? new ExtensionManager(context.getApplicationContext()) : instance;
        }
        return instance;
    }

    private ExtensionManager(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        JSONObject jExtensions = null;
        try {
            // Read without localization, so title and description keep their resource names. If
            // the catalog has no "extensions" array, the exception is swallowed and extensionsJson
            // stays null.
            jExtensions = getExtensionsJson(false);
            JSONArray extensionArray = jExtensions.getJSONArray("extensions");

            extensionsJson = new JSONObject();
            for (int i = 0; i < extensionArray.length(); i++) {
                JSONObject jExtension = extensionArray.getJSONObject(i);
                String key = jExtension.getString("key");
                // JSONObject.put overwrites, so a later catalog entry with a repeated key replaces
                // the earlier one.
                extensionsJson.put(key, jExtension);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * The third argument is what decides whether literal "null" entries stay. For a stored
     * "a:null:b:" with onlyBar false, true gives [a, null, b] and false gives [a, b]. Keys come
     * back in stored order.
     */
    public ArrayList<String> getExtensions(boolean includeNull, boolean onlyBar, boolean includePinned) {
        ArrayList<String> returnArray = new ArrayList<>();
        try {
            ArrayList<String> array = getActiveExtensionKeys(includePinned);

            for (String ex : array) {

                if (!onlyBar) {
                    returnArray.add(ex);
                }
                else if (extensionsJson.has(ex)) {
                    JSONObject jExt = extensionsJson.getJSONObject(ex);
                    boolean inBar = jExt.has(barKey) && jExt.getBoolean(barKey);
                    if (inBar) {
                        returnArray.add(ex);
                    }
                }
            }

        } catch (JSONException e) {
        }

        return returnArray;
    }

    public ArrayList<String> getVisibleExtensions() {
        ArrayList<String> array = new ArrayList<>();
        // "en-US" is assumed when no language has been saved. For "ja-JP", the
        // next-word-prediction key is placed ahead of the bar extensions, which here exclude
        // "null" entries.
        String languageCode = prefs.getString(context.getString(R.string.languageCode_key), "en-US");

        if ("ja-JP".equalsIgnoreCase(languageCode)) array.add(context.getString(R.string.extension_key_next_word_prediction));
        array.addAll(getExtensions(true, true, false));
        return array;
    }

    public boolean setActiveExtensions(String[] list) {
        StringBuilder string = new StringBuilder();
        for (String value : list) {
            // Every value gets a trailing colon, so {a, b} is stored as "a:b:". An empty array
            // stores "", which reads back as no active extensions rather than the default.
            string.append(value + ":");
        }
        return prefs.edit().putString(context.getString(R.string.active_extensions_key), string.toString()).commit();
    }

    public boolean isExtensionActive(int key) {
        String stringKey = context.getString(key);

        // The resource id is resolved to its string, then matched case-sensitively against the
        // active keys, excluding "null" entries.
        return getExtensions(true, false, false).contains(stringKey);
    }

    public int countExtension(String key) {
        int i=0;

        for (String ex : getExtensions(true, false, false)) {
            // Matches ignore case and count repeats in the stored list, so "a:A:b:" gives 2 for
            // "a".
            i = ex.equalsIgnoreCase(key) ? i + 1 : i;
        }
        return i;
    }

    /**
     * With getLocalizedTexts, each title and description resource name is replaced by its
     * localized string from the package named by DeviceUtils.getPackageName2, or by "" when no
     * such resource exists. Any JSONException, including one partway through the loop, discards
     * everything and returns an empty object.
     */
    public JSONObject getExtensionsJson(boolean getLocalizedTexts) {
        JSONObject out;
        try {
            out = new JSONObject(FleksyUtils.readAssetOrFile(context, extensionsFileName));
            if (!getLocalizedTexts) return out;

            final String packageName = DeviceUtils.getPackageName2(context);

            JSONArray extensionArray = out.getJSONArray("extensions");
            for (int i = 0; i < extensionArray.length(); i++) {
                JSONObject extension = extensionArray.getJSONObject(i);
                int resTitleId = context.getResources().getIdentifier(extension.getString("title"), "string", packageName);
                int resDescriptionId = context.getResources().getIdentifier(extension.getString("description"), "string", packageName);

                String textForTitle = resTitleId == 0 ? "" : context.getString(resTitleId);
                String textForDescription = resDescriptionId == 0 ? "" : context.getString(resDescriptionId);

                extension.put("title", textForTitle);
                extension.put("description", textForDescription);
            }
        } catch (JSONException e) {
            out = new JSONObject();
        }

        return out;
    }

    private ArrayList<String> getActiveExtensionKeys(boolean includeNull) {
        ArrayList<String> array = new ArrayList<>();
        // Until the preference is first written, the highlights extension is the only active one.
        // split drops the trailing empty piece, and the isEmpty check skips gaps such as the
        // middle of "a::b".
        String[] list = prefs.getString(context.getString(R.string.active_extensions_key), context.getString(R.string.extension_key_highlights)).split(":");
        for (String ex : list) {
            if (!ex.isEmpty()) {
              if (includeNull) {
                  array.add(ex);
              }
              else if (!ex.equalsIgnoreCase("null")) {
                  array.add(ex);
              }
            }
        }
        return array;
    }

    private static ArrayList<String> namesOf(JSONObject jObj) {
        ArrayList<String> names = new ArrayList<>();
        // names() returns null for an object with no keys, which yields an empty list here.
        JSONArray arr = jObj.names();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    names.add(arr.get(i).toString());
                } catch (JSONException e) {
                }
            }
        }
        return names;
    }

    public int getPopColor() {
        // This ARGB value is returned until a color has been saved under the pop-color key.
        return prefs.getInt(context.getString(R.string.extension_key_popcolor), 0xffff6000);
    }

    public void setPopColor(int color) {
        prefs.edit().putInt(context.getString(R.string.extension_key_popcolor), color).commit();
    }

    public void addLauncherName(String name) {
        // The read includes the fallback defaults, so the first add to an empty list saves the
        // detected defaults plus the new name. Duplicates are not filtered.
        ArrayList<String> launcherNames = getLauncherNames(context);
        launcherNames.add(name);
        saveLauncherNames(launcherNames);
    }

    public int removeLauncherName(String name) {
        ArrayList<String> launcherNames = getLauncherNames(context);
        // Removes only the first matching entry and returns how many names remain.
        launcherNames.remove(name);
        saveLauncherNames(launcherNames);
        return launcherNames.size();
    }

    public boolean isLaunchable(String name)  {
        boolean result = false;


        // True only for a package that is not already listed and that has a launch intent.
        if (!getLauncherNames(context).contains(name)) {
            result  = context.getPackageManager().getLaunchIntentForPackage(name) != null;
        }

        return result;
    }

    private void saveLauncherNames(ArrayList<String> launcherNames) {
        String namesJoin = "";
        for (String name : launcherNames) {
            // Same trailing-colon format as the active-extension list.
            namesJoin += (name + ":");
        }
        prefs.edit().putString(context.getString(R.string.launcher_names_key), namesJoin).commit();
    }

    public ArrayList<String> getLauncherNames(Context context) {
        // This uses the passed context's default preferences, not the field.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String[] namesArray = prefs.getString(context.getString(R.string.launcher_names_key), "").split(":");
        ArrayList<String> names = new ArrayList<>();
        for (String name : namesArray) {
            if (!name.isEmpty()) names.add(name);
        }

        // An empty or absent stored list is replaced by detected defaults, which are not saved
        // here.
        if (names.isEmpty()) names = findDefaultLaunchers();

        return names;
    }

    private static final String[] defaultLaunchers = { "com.google.android.gm",
                                                    "com.google.android.talk",
                                                    "com.whatsapp",
                                                    "com.twitter.android",
                                                    "com.facebook.katana",
                                                    "com.google.android.keep",
                                                    "com.android.mms"};

    private ArrayList<String> findDefaultLaunchers() {
        ArrayList<String> launchers = new ArrayList<>();

        PackageManager packageManager = context.getPackageManager();
        for (String launcherName : defaultLaunchers) {
            try {
                packageManager.getPackageInfo(launcherName, 0);
                launchers.add(launcherName);
                // Stops at the second installed package, taken in array order. For example, if
                // only the third and fourth entries are installed, those two are returned. Missing
                // packages are skipped silently; other exceptions are logged and skipped.
                if (launchers.size() > 1) return launchers;

            }
            catch (PackageManager.NameNotFoundException e) {
            }
            catch (Exception e) {
                EventTracker.getInstance(context).logException(e);
            }
        }



        return launchers;
    }

    private boolean isPinned(String key) {
        boolean result = false;
        try {
            if (extensionsJson.has(key)) {
                JSONObject jExt = extensionsJson.getJSONObject(key);
                // A missing or false "isPinned" counts as not pinned.
                result = jExt.has("isPinned") && jExt.getBoolean("isPinned");
            }
        } catch (JSONException e) {
            EventTracker.getInstance(context).logException(e);
        }

        return result;
    }

    public int countPinned() {
        int count = 0;
        Iterator<String> keys = extensionsJson.keys();
        while (keys.hasNext()) count += isPinned(keys.next()) ? 1 : 0;
        return count;
    }

}
