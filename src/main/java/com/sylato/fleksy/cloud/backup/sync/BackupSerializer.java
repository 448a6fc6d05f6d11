/*
 * Converts the keyboard's local data to and from the JSON documents used for cloud backup,
 * choosing the document by its file name with case ignored. createBackup builds one of four
 * documents: user dictionary, auto-learned words, achievements, or shortcuts together with
 * hotkeys. applyBackup writes the matching document back into local storage. Every JSON key comes
 * from a string resource, so a builder and its restore must read the same resources. Restores stop
 * at the first JSONException and ignore it, so steps already applied before a missing or mistyped
 * key stay applied.
 */
package com.sylato.fleksy.cloud.backup.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylato.fleksy.api.Shortcut;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.personalization.PersonalizationStore;
import com.sylato.fleksy.utils.UserStats;
import com.sylato.fleksy.utils.settings.HotkeyManager;
import com.sylato.fleksy.utils.settings.ShortcutManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackupSerializer {

  /**
   * Progress store that applyAchievementsJson reads and writes directly, under the same
   * resource-string identifiers that buildAchievementsJson uses as JSON keys.
   */
  private SharedPreferences achievementPrefs;

  public BackupSerializer(Context context) {
    achievementPrefs =
        context.getSharedPreferences("achievement_prefs", Context.MODE_PRIVATE);
  }

  /**
   * Returns null for any unrecognized name; CloudSyncManager treats a null result after a missing
   * cloud copy as nothing to upload.
   */
  public final JSONObject createBackup(String fileName, Context context) {
    if (fileName.equalsIgnoreCase("user_dictionary.json")) {
      return buildDictionaryJson(context, true);
    } else if (fileName.equalsIgnoreCase("auto_learned.json")) {
      return buildDictionaryJson(context, false);
    } else if (fileName.equalsIgnoreCase("achievements.json")) {
      return buildAchievementsJson(context);
    } else if (fileName.equalsIgnoreCase("extensions_backup.json")) {
      return buildShortcutsJson(context);
    }
    return null;
  }

  /**
   * Unknown names do nothing; each recognized restore dereferences json, so it must be non-null
   * for those names.
   */
  public final void applyBackup(String fileName, Context context, JSONObject json) {
    if (fileName.equalsIgnoreCase("user_dictionary.json")) {
      applyDictionaryJson(context, json, true);
    } else if (fileName.equalsIgnoreCase("auto_learned.json")) {
      applyDictionaryJson(context, json, false);
    } else if (fileName.equalsIgnoreCase("achievements.json")) {
      applyAchievementsJson(context, json);
    } else if (fileName.equalsIgnoreCase("extensions_backup.json")) {
      applyShortcutsJson(context, json);
    }
  }

  /**
   * Produces {achievementsKey: {identifier: progress}} with one entry per Achievement constant;
   * any JSONException discards the whole document and returns null.
   */
  private static JSONObject buildAchievementsJson(Context context) {
    JSONObject json = new JSONObject();
    JSONObject achievements = new JSONObject();
    try {
      for (Achievement achievement : Achievement.values()) {
        achievements.put(context.getString(achievement.getIdentifierId()), achievement.getProgress(context));
      }
      json.put(context.getString(R.string.flcloud_achievements_key), achievements);
    } catch (JSONException e) {
      json = null;
    }
    return json;
  }

  /**
   * Merges each achievement by keeping the larger value: local 3 and cloud 5 gives 5, local 7 and
   * cloud 2 keeps 7. Achievements missing from the cloud object keep their local value. If the
   * achievements object itself is missing, the method throws before any write.
   */
  private void applyAchievementsJson(Context context, JSONObject json) {
    try {
      JSONObject cloudAchievements =
          json.getJSONObject(context.getString(R.string.flcloud_achievements_key));
      for (Achievement achievement : Achievement.values()) {
        String key = context.getString(achievement.getIdentifierId());
        if (cloudAchievements.has(key)) {
          // Keep the higher of the local and the cloud progress
          int current = achievementPrefs.getInt(key, 0);
          int fromCloud = cloudAchievements.getInt(key);
          achievementPrefs.edit().putInt(key, Math.max(current, fromCloud)).apply();
        }
        // Runs once per Achievement constant, including constants absent from the cloud data.
        AchievementUtils.broadcastUpdate(context);
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * Holds the word list and the store's cloud timestamp. The user dictionary also carries five
   * UserStats counters under the stats key. A JSONException returns null.
   */
  private static JSONObject buildDictionaryJson(Context context, boolean isUserDictionary) {
    WordStore wordstore = WordStore.getInstance(context);
    List<String> words = wordstore.getWords(isUserDictionary);
    JSONObject json = new JSONObject();
    JSONArray array = new JSONArray(words);
    try {
      json.put(context.getString(R.string.flcloud_words_key), array);
      long timestamp = wordstore.getCloudTimestamp(isUserDictionary);
      json.put(context.getString(R.string.flcloud_timestamp_key), timestamp);
      if (isUserDictionary) {
        UserStats userStats = UserStats.getInstance(context);
        JSONObject userStatsJSON = new JSONObject();
        userStatsJSON.put("numOfSR", userStats.getCount("numOfSR"));
        userStatsJSON.put("numOfSB", userStats.getCount("numOfSB"));
        userStatsJSON.put("numOfWC_INTERNAL", userStats.getCount("numOfWC_INTERNAL"));
        userStatsJSON.put("numOfCC", userStats.getCount("numOfCC"));
        userStatsJSON.put("totalNumberOfSwipes", userStats.getCount("totalNumberOfSwipes"));
        json.put(context.getString(R.string.flcloud_stats_key), userStatsJSON);
      }
    } catch (JSONException e) {
      json = null;
    }
    return json;
  }

  /**
   * Restores by replacing the local list. The timestamp is read before clearWords, so a document
   * without it fails before any local word is removed.
   */
  private static void applyDictionaryJson(Context context, JSONObject json, boolean isUserDictionary) {
    try {
      WordStore wordStore = WordStore.getInstance(context);
      long timestamp = json.getLong(context.getString(R.string.flcloud_timestamp_key));

      // Words held only locally are dropped here; the downloaded path passes the merged document,
      // so its array is the complete set.
      wordStore.clearWords(isUserDictionary);

      // A missing words array at this point leaves the store already cleared and its timestamp not
      // restored.
      JSONArray wordsFromCloud = json.getJSONArray(context.getString(R.string.flcloud_words_key));
      for (int k = 0; k < wordsFromCloud.length(); ++k) {
        wordStore.addWord(wordsFromCloud.getString(k), isUserDictionary);
      }
      // Set last: clearWords and addWord stamp the store with the current time.
      wordStore.setCloudTimestamp(timestamp, isUserDictionary);

      // Overwrites only the counters present in the document; counters it lacks keep their local
      // values.
      if (isUserDictionary) {
        UserStats userStats = UserStats.getInstance(context);
        JSONObject userStatsJSON = json.getJSONObject(context.getString(R.string.flcloud_stats_key));
        Iterator<String> statKeys = userStatsJSON.keys();
        while (statKeys.hasNext()) {
          String statKey = statKeys.next();
          userStats.setCount(statKey, userStatsJSON.getInt(statKey));
        }
      }
    } catch (JSONException ignored) {
    }
  }

  private static JSONObject buildPersonalizationJson(Context context) {
    return PersonalizationStore.exportJson(context);
  }

  /**
   * Import runs before persist, so persist acts on the imported state.
   */
  private static void applyPersonalizationJson(Context context, JSONObject json) {
    PersonalizationStore.importJson(context, json);
    PersonalizationStore.persist(context);
  }

  /**
   * Unlike the other builders, this never returns null. Its two try blocks are independent, so a
   * failure while writing shortcuts still leaves the hotkeys section to be built, and the result
   * may hold only one section.
   */
  private static JSONObject buildShortcutsJson(Context context) {
    JSONObject json = new JSONObject();

    ShortcutManager shortcutManager = ShortcutManager.getInstance(context);
    ArrayList<Shortcut> shortcuts = shortcutManager.getShortcuts(true);
    try {
      JSONObject shortcutsJSON = new JSONObject();
      for (Shortcut shortcut : shortcuts) {
        // Shortcuts sharing a key collapse to the last one, because JSONObject.put replaces the
        // earlier value.
        shortcutsJSON.put(shortcut.getKey(), shortcut.getValue());
      }
      json.put(context.getString(R.string.flcloud_shortcuts_key), shortcutsJSON);
      json.put(context.getString(R.string.flcloud_shortcuts_timestamp_key), shortcutManager.getCloudTimestamp());
    } catch (JSONException ignored) {
    }

    HotkeyManager hotkeyManager = HotkeyManager.getInstance(context);
    ArrayList<HotkeyManager.Hotkey> hotkeys = hotkeyManager.loadHotkeys();
    try {
      JSONArray hotkeysArray = new JSONArray();
      for (HotkeyManager.Hotkey hotkey : hotkeys) {
        JSONObject hotkeyJSON = new JSONObject();
        // Stores the label, text, on flag and id; applyShortcutsJson passes them back to the
        // Hotkey constructor in the order id, flag, label, text.
        hotkeyJSON.put(context.getString(R.string.flcloud_hotkeys_icon_key), hotkey.getLabel(false));
        hotkeyJSON.put(context.getString(R.string.flcloud_hotkeys_phrase_key), hotkey.getText(false));
        hotkeyJSON.put(context.getString(R.string.flcloud_hotkeys_isFont_key), hotkey.isOn());
        hotkeyJSON.put(context.getString(R.string.flcloud_hotkeys_index_key), hotkey.getId());
        hotkeysArray.put(hotkeyJSON);
      }
      json.put(context.getString(R.string.flcloud_hotkeys_key), hotkeysArray);
      json.put(context.getString(R.string.flcloud_hotkeys_timestamp_key), hotkeyManager.getCloudTimestamp());
    } catch (JSONException ignored) {
    }

    return json;
  }

  /**
   * Shortcuts are added on top of the existing ones, so local-only shortcuts survive, while
   * hotkeys are cleared and replaced. A single try block covers both parts, so a failure in the
   * shortcut part skips the hotkey restore entirely.
   */
  private static void applyShortcutsJson(Context context, JSONObject json) {
    try {
      ShortcutManager shortcutManager = ShortcutManager.getInstance(context);
      JSONObject shortcutsJSON = json.getJSONObject(context.getString(R.string.flcloud_shortcuts_key));
      Iterator<String> key = shortcutsJSON.keys();
      while (key.hasNext()) {
        String keyStr = key.next();
        shortcutManager.addShortcut(keyStr, shortcutsJSON.getString(keyStr));
      }
      shortcutManager.setCloudTimestamp(json.getLong(context.getString(R.string.flcloud_shortcuts_timestamp_key)));

      HotkeyManager hotkeyManager = HotkeyManager.getInstance(context);
      JSONArray hotkeysArray = json.getJSONArray(context.getString(R.string.flcloud_hotkeys_key));

      // Clearing happens only after the hotkeys array is found, so a missing array leaves local
      // hotkeys intact. A bad element partway through the loop leaves only the earlier entries
      // saved.
      hotkeyManager.clearHotkeys();

      for (int i = 0; i < hotkeysArray.length(); ++i) {
        JSONObject hotkeyJSON = hotkeysArray.getJSONObject(i);
        hotkeyManager.saveHotkey(
            new HotkeyManager.Hotkey(hotkeyJSON.getInt(context.getString(R.string.flcloud_hotkeys_index_key)),
                hotkeyJSON.getBoolean(context.getString(R.string.flcloud_hotkeys_isFont_key)),
                hotkeyJSON.getString(context.getString(R.string.flcloud_hotkeys_icon_key)),
                hotkeyJSON.getString(context.getString(R.string.flcloud_hotkeys_phrase_key)))
        );
      }
      hotkeyManager.setCloudTimestamp(json.getLong(context.getString(R.string.flcloud_hotkeys_timestamp_key)));
    } catch (JSONException ignored) {
    }
  }
}
