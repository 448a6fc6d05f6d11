/*
 * Decides whether a local and a remote copy of one backup JSON file differ, and combines the two
 * into one object, choosing the rule by file name. Four names are recognised. The user dictionary
 * and auto-learned words are compared and merged by a whole-file timestamp. Achievements are
 * compared key by key and merged by taking the larger count. In the extensions backup, shortcuts
 * and hotkeys each carry their own timestamp. JSON key names come from string resources through
 * the stored Context, so both copies must use the same resource values, and JSON errors are
 * swallowed rather than thrown.
 */
package com.sylato.fleksy.cloud.backup.sync;

import android.content.Context;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.unlock.Achievement;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudMerger {
    /**
     * Used only to resolve the string resources that name JSON keys and achievement ids.
     */
    private Context context;

    public CloudMerger(Context context) {
        this.context = context;
    }

    /**
     * Reports true when either side is null, when the file name matches none of the four known
     * names (case-insensitive), or when the file-specific check finds a difference. Callers can
     * therefore treat false as "nothing to sync" only for recognised files.
     */
    public final boolean hasChanges(String file, JSONObject localData, JSONObject remoteData) {
        boolean z = true;
        if (!(localData == null || remoteData == null)) {
            if (file.equalsIgnoreCase("user_dictionary.json")) {
                z = timestampChanged(localData, remoteData);
            } else if (file.equalsIgnoreCase("auto_learned.json")) {
                z = timestampChanged(localData, remoteData);
            } else if (file.equalsIgnoreCase("achievements.json")) {
                z = achievementsChanged(localData, remoteData);
            } else if (file.equalsIgnoreCase("extensions_backup.json")) {
                z = shortcutsChanged(localData, remoteData);
            }
        }
        return z;
    }

    /**
     * Returns false only when both objects hold the timestamp key with equal long values. A
     * missing key on either side, or a value that cannot be read as a long, counts as changed.
     */
    private boolean timestampChanged(JSONObject localData, JSONObject remoteData) {
        boolean z = true;
        try {
            String timestampKey = this.context.getString(R.string.flcloud_timestamp_key);
            if (localData.has(timestampKey) && remoteData.has(timestampKey)
                    && localData.getLong(timestampKey) == remoteData.getLong(timestampKey)) {
                z = false;
            }
        } catch (JSONException e) {
        }
        return z;
    }

    /**
     * A missing or non-object achievements entry on either side throws, is caught, and yields
     * true.
     */
    private boolean achievementsChanged(JSONObject localData, JSONObject remoteData) {
        boolean z = true;
        try {
            String achievementsKey = this.context.getString(R.string.flcloud_achievements_key);
            JSONObject localAchievements = localData.getJSONObject(achievementsKey);
            JSONObject remoteAchievements = remoteData.getJSONObject(achievementsKey);
            // With equal sizes, checking that every local key exists in the remote object with the
            // same int is enough to prove the two maps are identical. For example, local {a:1,b:2}
            // against remote {a:1,c:2} fails on b.
            if (localAchievements.length() == remoteAchievements.length()) {
                Iterator<String> keys = localAchievements.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!remoteAchievements.has(key) || remoteAchievements.getInt(key) != localAchievements.getInt(key)) {
                        return true;
                    }
                }
                return false;
            }
            z = true;
        } catch (JSONException e) {
        }
        return z;
    }

    /**
     * Reports no change only when both the shortcuts and the hotkeys timestamps are present on
     * both sides and equal; a JSON read error also counts as changed.
     */
    private boolean shortcutsChanged(JSONObject localData, JSONObject remoteData) {
        boolean z = true;
        try {
            String shortcutsTimstamp = this.context.getString(R.string.flcloud_shortcuts_timestamp_key);
            String hotkeysTimstamp = this.context.getString(R.string.flcloud_hotkeys_timestamp_key);
            // A missing timestamp on either side counts as a change
            boolean shortcutsDiffer = localData.has(shortcutsTimstamp) && remoteData.has(shortcutsTimstamp)
                    ? localData.getLong(shortcutsTimstamp) != remoteData.getLong(shortcutsTimstamp) : true;
            boolean hotkeysDiffer = localData.has(hotkeysTimstamp) && remoteData.has(hotkeysTimstamp)
                    ? localData.getLong(hotkeysTimstamp) != remoteData.getLong(hotkeysTimstamp) : true;
            if (!shortcutsDiffer && !hotkeysDiffer) {
                z = false;
            }
        } catch (JSONException e) {
        }
        return z;
    }

    /**
     * A null side yields the other side unchanged, so two nulls return null. For unrecognised file
     * names the local object is returned as is.
     */
    public final JSONObject merge(String file, JSONObject localData, JSONObject remoteData) {
        if (localData == null) {
            return remoteData;
        }
        if (remoteData == null) {
            return localData;
        }
        JSONObject merged = localData;
        if (file.equalsIgnoreCase("user_dictionary.json")) {
            return mergeWords(localData, remoteData, true);
        } else if (file.equalsIgnoreCase("auto_learned.json")) {
            return mergeWords(localData, remoteData, false);
        } else {
            if (file.equalsIgnoreCase("achievements.json")) {
                return mergeAchievements(localData, remoteData);
            }
            if (file.equalsIgnoreCase("extensions_backup.json")) {
                return mergeShortcuts(localData, remoteData);
            }
            return merged;
        }
    }

    /**
     * Builds a new object from the words array and the timestamp, adding stats only for the user
     * dictionary (mergeStatistics true). Keys in either input other than these are not carried
     * into the result. If the local object lacks the words array or timestamp, the caught
     * exception leaves the result with only what had been put so far.
     */
    private JSONObject mergeWords(JSONObject localData, JSONObject remoteData, boolean mergeStatistics) {
        JSONObject merged = new JSONObject();
        try {
            String wordsKey = this.context.getString(R.string.flcloud_words_key);
            String timestampKey = this.context.getString(R.string.flcloud_timestamp_key);
            JSONArray localWords = localData.getJSONArray(wordsKey);
            // Local words and timestamp are the default, kept whenever the remote copy is not
            // strictly newer. Equal timestamps keep the local copy.
            merged.put(wordsKey, localWords);
            merged.put(timestampKey, localData.getLong(timestampKey));
            JSONArray wordsInCloud = null;
            if (remoteData.has(timestampKey)) {
                // The remote list replaces the local one wholesale; no word-level union happens.
                // For example, local 100 and remote 200 gives the remote words and timestamp 200.
                if (remoteData.getLong(timestampKey) > localData.getLong(timestampKey)) {
                    wordsInCloud = remoteData.getJSONArray(wordsKey);
                    merged.put(wordsKey, wordsInCloud);
                    merged.put(timestampKey, remoteData.getLong(timestampKey));
                }
            } else if (localWords == null || localWords.length() == 0) {
                wordsInCloud = remoteData.getJSONArray(wordsKey);
                merged.put(wordsKey, wordsInCloud);
            }
            // Word counts are merged per word rather than by timestamp, so stats from both sides
            // survive even when one word list wins. A missing local stats object throws and leaves
            // stats out of the result.
            if (mergeStatistics) {
                String statsKey = this.context.getString(R.string.flcloud_stats_key);
                JSONObject localStats = localData.getJSONObject(statsKey);
                if (remoteData.has(statsKey)) {
                    JSONObject remoteStats = remoteData.getJSONObject(statsKey);
                    JSONObject mergedStats = new JSONObject();
                    Iterator keys = localStats.keys();
                    while (keys.hasNext()) {
                        String wordKey = (String) keys.next();
                        int count2 = 0;
                        int count1 = localStats.getInt(wordKey);
                        if (remoteStats.has(wordKey)) {
                            count2 = remoteStats.getInt(wordKey);
                        }
                        // Each word keeps the larger count, with a word absent remotely counting
                        // as 0. For example, local hi=3 and remote hi=5 gives hi=5.
                        mergedStats.put(wordKey, Math.max(count1, count2));
                    }
                    // Adds words that exist only remotely with their remote count, so local {hi:3}
                    // and remote {hi:5, yo:2} merge to {hi:5, yo:2}.
                    Iterator remoteKeys = remoteStats.keys();
                    while (remoteKeys.hasNext()) {
                        String wordKey = (String) remoteKeys.next();
                        if (!mergedStats.has(wordKey)) {
                            mergedStats.put(wordKey, remoteStats.getInt(wordKey));
                        }
                    }
                    merged.put(statsKey, mergedStats);
                } else {
                    merged.put(statsKey, localStats);
                }
            }
        } catch (JSONException e) {
        }
        return merged;
    }

    /**
     * A missing "timestamp" counts as 0, a tie goes to objectA, and a read error also returns
     * objectA. For example, A at 10 and B with no timestamp returns A.
     */
    private static JSONObject newerOf(JSONObject objectA, JSONObject objectB) {
        long a = 0;
        long b = 0;
        try {
            if (objectA.has("timestamp")) {
                a = objectA.getLong("timestamp");
            }
            if (objectB.has("timestamp")) {
                b = objectB.getLong("timestamp");
            }
            JSONObject newerObject = objectA;
            if (b > a) {
                newerObject = objectB;
            }
            return newerObject;
        } catch (JSONException e) {
            return objectA;
        }
    }

    /**
     * Only ids of the Achievement enum values are written, so keys in either input that match no
     * enum id are dropped. If either side lacks the achievements object, the method returns null,
     * and merge passes that null to its caller.
     */
    private JSONObject mergeAchievements(JSONObject localData, JSONObject remoteData) {
        JSONObject merged = new JSONObject();
        JSONObject mergedAchievements = new JSONObject();
        try {
            String achievementsKey = this.context.getString(R.string.flcloud_achievements_key);
            JSONObject localAchievements = localData.getJSONObject(achievementsKey);
            JSONObject remoteAchievements = remoteData.getJSONObject(achievementsKey);
            // Iterating over the enum means every known achievement appears in the result, with 0
            // when neither side has it.
            Achievement[] achievementArr = Achievement.values();
            int length = achievementArr.length;
            for (int i = 0; i < length; i++) {
                String id = this.context.getString(achievementArr[i].getIdentifierId());
                int num1 = 0;
                if (localAchievements.has(id)) {
                    num1 = localAchievements.getInt(id);
                }
                int num2 = 0;
                if (remoteAchievements.has(id)) {
                    num2 = remoteAchievements.getInt(id);
                }
                // Counts only ever rise through a merge. For example, local 2 and remote 5 stores
                // 5, and local 4 with remote missing stores 4.
                mergedAchievements.put(id, Math.max(num1, num2));
            }
            merged.put(achievementsKey, mergedAchievements);
        } catch (JSONException e) {
            merged = null;
        }
        return merged;
    }

    /**
     * Writes into localData itself and returns that same object, so the caller's local JSON is
     * changed. Shortcuts and hotkeys are each decided by their own timestamp, and a section is
     * touched only when the remote copy has that section's timestamp.
     */
    private JSONObject mergeShortcuts(JSONObject localData, JSONObject remoteData) {
        try {
            String shortcutsTimstamp = this.context.getString(R.string.flcloud_shortcuts_timestamp_key);
            String shortcutsKey = this.context.getString(R.string.flcloud_shortcuts_key);
            if (remoteData.has(shortcutsTimstamp)) {
                // A local copy without a timestamp defaults to the smallest long, so any remote
                // timestamp wins. Local 100 against remote 200 copies the remote shortcuts and
                // timestamp 200 in, while a tie keeps the local values.
                long localTimestamp = localData.optLong(shortcutsTimstamp, Long.MIN_VALUE);
                long remoteTimestamp = remoteData.getLong(shortcutsTimstamp);
                // A JSONException here stops the method, so the hotkeys step is skipped and
                // localData is returned with only what was already written.
                localData.put(shortcutsKey, remoteTimestamp > localTimestamp ? remoteData.get(shortcutsKey) : localData.get(shortcutsKey));
                localData.put(shortcutsTimstamp, remoteTimestamp > localTimestamp ? remoteData.get(shortcutsTimstamp) : localData.get(shortcutsTimstamp));
            }
            String hotkeysTimstamp = this.context.getString(R.string.flcloud_hotkeys_timestamp_key);
            String hotkeysKey = this.context.getString(R.string.flcloud_hotkeys_key);
            if (remoteData.has(hotkeysTimstamp)) {
                long localTimestamp = localData.optLong(hotkeysTimstamp, Long.MIN_VALUE);
                long remoteTimestamp = remoteData.getLong(hotkeysTimstamp);
                localData.put(hotkeysKey, remoteTimestamp > localTimestamp ? remoteData.get(hotkeysKey) : localData.get(hotkeysKey));
                localData.put(hotkeysTimstamp, remoteTimestamp > localTimestamp ? remoteData.get(hotkeysTimstamp) : localData.get(hotkeysTimstamp));
            }
        } catch (JSONException e) {
        }
        // Returned even after a caught JSONException, so the result may hold the merged shortcuts
        // but unmerged hotkeys.
        return localData;
    }
}
