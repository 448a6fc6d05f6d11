/*
 * Keeps two word lists, words the user added and words learned automatically, as keys of separate
 * private SharedPreferences stores whose values are empty strings. It records a change time for
 * each list in the default preferences. Every add, remove or clear stamps the current time through
 * setCloudTimestamp, but only clearWords also starts a rebuild. updateDictionary runs
 * DictionaryBuildTask, which gathers both lists, the PersonalizationStore words and the shortcut
 * keys, joins them with newlines, turns them into a byte array through FleksyAPI on a worker
 * thread, and hands the result to the same FleksyAPI instance on the main thread.
 */
package com.sylato.fleksy.keyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.api.Shortcut;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.PersonalizationStore;
import com.sylato.fleksy.utils.settings.ShortcutManager;

import java.util.ArrayList;
import java.util.List;

public class WordStore {
    private String prefKeyB;
    private String prefKeyC;
    private String prefKeyD;
    private Context appContext;
    private SharedPreferences userWordPrefs;
    private SharedPreferences autoLearnedPrefs;
    private SharedPreferences tempDictionaryPrefs;
    private FleksyAPI fleksyApi;

    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static WordStore instance;

    private WordStore(Context context) {
        // Only the application context is kept, so the singleton does not hold on to whatever
        // Activity or Service first asked for it; the first caller's context serves all stores for
        // the life of the process.
        appContext = context.getApplicationContext();
        userWordPrefs = appContext.getSharedPreferences("userWordList", Context.MODE_PRIVATE);
        autoLearnedPrefs = appContext.getSharedPreferences("autoLearnedList", Context.MODE_PRIVATE);
        tempDictionaryPrefs = appContext.getSharedPreferences("temporaryDictonary", Context.MODE_PRIVATE);

        fleksyApi = new FleksyAPI();
    }

    public static WordStore getInstance(Context ctx) {
        synchronized (WordStore.class) {
            if (instance == null) {
                instance = new WordStore(ctx);
            }
            return instance;
        }
    }

    public void updateDictionary() {
        new DictionaryBuildTask(appContext).execute();
    }

    /**
     * The words are the keys of the chosen store, and the values carry nothing. A new list is
     * built on each call, so callers may change it without touching the store.
     */
    public List<String> getWords(boolean custom) {
        List<String> results = new ArrayList<String>();
        if (custom) {
            if (userWordPrefs != null) {
                results.addAll(userWordPrefs.getAll().keySet());
            }
        } else {
            if (autoLearnedPrefs != null) {
                results.addAll(autoLearnedPrefs.getAll().keySet());
            }
        }
        return results;
    }

    public boolean addWord(String word, boolean custom) {
        if (word != null && !word.isEmpty()) {
            // The time is stamped before the write, so it moves even when commit returns false.
            touchTimestamp(custom);
            SharedPreferences prefs = custom ? userWordPrefs : autoLearnedPrefs;
            // commit writes synchronously and reports success; the dictionary is not rebuilt here,
            // so the word reaches the engine only on the next updateDictionary.
            return prefs.edit().putString(word, "").commit();
        } else {
            return false;
        }
    }

    public boolean removeWord(String word, boolean custom) {
        if (word != null && !word.isEmpty()) {
            touchTimestamp(custom);
            SharedPreferences prefs = custom ? userWordPrefs : autoLearnedPrefs;
            return prefs.edit().remove(word).commit();
        } else {
            return false;
        }
    }

    public void clearWords(boolean custom) {
        SharedPreferences prefs = custom ? userWordPrefs : autoLearnedPrefs;
        if (prefs != null) {
            // apply writes to disk asynchronously, but the in-memory store is already empty, so
            // the rebuild started below sees the cleared list.
            prefs.edit().clear().apply();
            touchTimestamp(custom);
            updateDictionary();
        }
    }

    public void saveTemporaryDictionary(FleksyAPI api) {
        if (tempDictionaryPrefs == null || api == null) {
            return;
        }
        SharedPreferences.Editor tempDictionaryEditor = tempDictionaryPrefs.edit();
        // Clearing first makes the store mirror exactly the words the passed api reports, dropping
        // any left from an earlier save.
        tempDictionaryEditor.clear();
        String[] dictionary = api.getWordsInTemporaryDictionary();

        for (String s : dictionary) {
            tempDictionaryEditor.putString(s, "");
        }

        tempDictionaryEditor.commit();
    }

    public long getCloudTimestamp(boolean custom) {
        // Returns -1 when no time has been recorded for that list yet.
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getLong(appContext.getString(custom ? R.string.userwords_timestamp_cloud_key : R.string.autowords_timestamp_cloud_key), -1);
    }

    public void setCloudTimestamp(long timestamp, boolean custom) {
        PreferenceManager.getDefaultSharedPreferences(appContext).
                edit()
                .putLong(appContext.getString(custom ? R.string.userwords_timestamp_cloud_key : R.string.autowords_timestamp_cloud_key), timestamp)
                .apply();
    }

    private void touchTimestamp(boolean custom) {
        setCloudTimestamp(System.currentTimeMillis(), custom);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the engine
     * receives the bytes on the main thread.
     */
    private final class DictionaryBuildTask extends AsyncTask<Void, Void, byte[]> {
        private Context context;

        public DictionaryBuildTask(Context ctx) {
            context = ctx;
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            return buildDawg();
        }

        @Override
        protected void onPostExecute(byte[] dawg) {
            setDawg(dawg);
        }

        private byte[] buildDawg() {
            Thread.currentThread().setName("DictionaryCollectionTask");
            List<String> words = new ArrayList<String>();

            // Sources are concatenated without removing duplicates, so a word found in several of
            // them appears several times in the joined string.
            words.addAll(getWords(true));
            words.addAll(getWords(false));
            words.addAll(PersonalizationStore.getInstance(context).getAllWords());

            // Only the key of each shortcut is added to the word list.
            for (Shortcut shortcut : ShortcutManager.getInstance(context).getShortcuts(false)) {
                words.add(shortcut.getKey());
            }

            byte[] dawg = null;
            try {
                // If the native library is missing, the error is swallowed and null is returned,
                // which setDawg then ignores.
                dawg = fleksyApi.dawgByteArrayForWords(joinWords(words));
            } catch (UnsatisfiedLinkError e) {
                // We do not have the library loaded. so we skip
            }
            return dawg;
        }

        private void setDawg(byte[] dawg) {
            // A null result leaves the engine's current user dictionary in place.
            if (dawg != null) {
                fleksyApi.setUserDictionaryDawg(dawg);
            }
        }
    }

    private static String joinWords(List<String> list) {
        // Without this check the trim below would call setLength(-1) and throw.
        if (list.isEmpty()) {
            return "";
        }
        // Each word is separated by "\n"
        StringBuilder sb = new StringBuilder();
        for (String word : list)
            sb.append(word).append('\n');
        // Drops the trailing newline: for the words hi and yo the builder holds hi, newline, yo,
        // newline, and the trim leaves hi, newline, yo.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
