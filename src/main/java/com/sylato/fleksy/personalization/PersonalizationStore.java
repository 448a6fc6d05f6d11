/*
 * Keeps the learned words of each personalization source, and the time they were stored, in one
 * SharedPreferences file, and tells the keyboard engine what changed. Raw text arrives through
 * onSourceData, is filtered into words by extractWords and saved by storeSourceWords.
 * storeSourceWords diffs the new set against the stored one and sends the removed and added words
 * in a local broadcast. Keys are the raw file name plus "_words" or "_timestamp". The static
 * helpers map service names to raw names by position, load words from content providers, Twitter
 * or the Gmail service, and export or import the word sets as JSON.
 */
package com.sylato.fleksy.personalization;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.UserDictionary;
import android.support.v4.content.LocalBroadcastManager;

import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.keyboard.UserWordList;
import com.sylato.fleksy.personalization.cloud.RawDataFiles;
import com.sylato.fleksy.personalization.sources.gmail.GmailIntentService;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonalizationStore {
  /**
   * Created lazily under the class lock in getInstance and shared by every static helper.
   */
  private static PersonalizationStore instance;
  private Context context;
  private SharedPreferences prefs;

  private PersonalizationStore(Context context) {
    this.context = context;
    SharedPreferences sharedPreferences = context.getSharedPreferences("personalizationList", 0);
    prefs = sharedPreferences;
  }

  public static PersonalizationStore getInstance(Context context) {
    PersonalizationStore realInstance;
    synchronized (PersonalizationStore.class) {
      if (instance == null) {
        // The application context is kept instead of the caller's, so the singleton does not hold
        // on to an activity or service that may be destroyed.
        instance = new PersonalizationStore(context.getApplicationContext());
      }
      realInstance = instance;
    }
    return realInstance;
  }

  public final SharedPreferences getPrefs() {
    return prefs;
  }

  public final ArrayList<String> getAllWords() {
    ArrayList<String> words = new ArrayList();
    String[] rawFileNames = RawDataFiles.RAW_FILE_NAMES;
    // Only the first five raw file names are read. Words are merged in source order, and a word
    // already taken from an earlier source is skipped, so the result has no duplicates.
    for (int i = 0; i < 5; i++) {
      for (String word : getWordsForSource(rawFileNames[i])) {
        if (!words.contains(word)) {
          words.add(word);
        }
      }
    }
    return words;
  }

  public static String getTimestampKey(String source) {
    return source + "_timestamp";
  }

  public static String getWordsKey(String source) {
    return source + "_words";
  }

  private ArrayList<String> getWordsForSource(String source) {
    // The stored set is copied into a new list, so callers can change the result freely; a missing
    // key gives an empty list.
    return new ArrayList(prefs.getStringSet(getWordsKey(source), new HashSet()));
  }

  /**
   * Each source gets its own extractWords thresholds. sms, twitter and facebook keep words longer
   * than 4 letters seen at least 3 times, and gmail needs 4 occurrences. The dictionary keeps any
   * word longer than 2 letters seen once. Names match case-insensitively; any other name stores
   * nothing.
   */
  public final void onSourceData(String source, JSONArray data, long timestamp) {
    if (source.equalsIgnoreCase("sms_raw.json")) {
      storeSourceWords(source, extractWords(data, 4, 3), timestamp);
    } else if (source.equalsIgnoreCase("dictionary_raw.json")) {
      storeSourceWords(source, extractWords(data, 2, 1), timestamp);
    } else if (source.equalsIgnoreCase("twitter_raw.json")) {
      storeSourceWords(source, extractWords(data, 4, 3), timestamp);
    } else if (source.equalsIgnoreCase("facebook_raw.json")) {
      storeSourceWords(source, extractWords(data, 4, 3), timestamp);
    } else if (source.equalsIgnoreCase("gmail_raw.json")) {
      storeSourceWords(source, extractWords(data, 4, 4), timestamp);
    }
  }

  /**
   * Replaces one source's stored words and broadcasts the difference; the caller's words list is
   * trimmed in place to the new additions. Example: stored {cat, dog}, new [dog, emu]. cat is
   * reported deleted unless it is a user or auto-learned word, emu is reported added, and {dog,
   * emu} is stored with the new timestamp.
   */
  public final void storeSourceWords(String source, ArrayList<String> words, long timestamp) {
    new StringBuilder("GOT ").append(words.size()).append(" FROM SOURCE");
    ArrayList<String> oldWords = getWordsForSource(source);
    ArrayList<String> clone = new ArrayList();
    clone.addAll(oldWords);
    UserWordList userWords = UserWordList.getInstance(this.context);
    // Stored words missing from the new list become deletions. Words the user added or the
    // keyboard auto-learned stay in the engine even when this source drops them.
    oldWords.removeAll(words);
    oldWords.removeAll(userWords.getUserWords());
    oldWords.removeAll(userWords.getAutoLearnedWords());
    new StringBuilder().append(oldWords.size()).append(" TO BE REMOVED FROM ENGINE");
    SharedPreferences.Editor editor = this.prefs.edit();
    editor.putLong(getTimestampKey(source), timestamp);
    Set<String> set = new HashSet();
    // The set is built before words is reduced below, so the full new list is stored, not just the
    // additions. commit writes synchronously before the broadcast goes out.
    set.addAll(words);
    editor.putStringSet(getWordsKey(source), set);
    editor.commit();
    // clone holds the words stored before this call, so what remains is only the words this source
    // did not already have.
    words.removeAll(clone);
    new StringBuilder().append(words.size()).append(" TO BE ADDED TO ENGINE");
    Intent broadcast = new Intent("update_dictionary_broadcast");
    broadcast.putStringArrayListExtra("deleted_words_key", oldWords);
    broadcast.putStringArrayListExtra("added_words_key", words);
    LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
  }

  /**
   * The service's source names ("sms", "device", "twitter", "gmail") are stored under the raw file
   * names that getAllWords and onSourceData use.
   */
  private static final String[] SOURCES = {"sms", "device", "facebook", "twitter", "gmail"};

  /**
   * Maps a service name, ignoring case, to the raw file name at the same index in RAW_FILE_NAMES.
   * An unknown name is returned unchanged, so raw names also pass through.
   */
  private static String rawName(String source) {
    int index = Arrays.asList(SOURCES).indexOf(source.toLowerCase());
    return index < 0 ? source : RawDataFiles.RAW_FILE_NAMES[index];
  }

  public static ArrayList<String> getWords(Context context) {
    return getInstance(context).getAllWords();
  }

  /** Sources that hold stored words, by service name. */
  public static ArrayList<String> getEnabledSources(Context context) {
    ArrayList<String> enabled = new ArrayList<>();
    SharedPreferences prefs = getInstance(context).getPrefs();
    for (String source : SOURCES) {
      // A source counts as enabled once storeSourceWords has written its timestamp key; clearAll
      // removes those keys.
      if (prefs.contains(getTimestampKey(rawName(source)))) {
        enabled.add(source);
      }
    }
    return enabled;
  }

  /** Removes every source; with notify the engine is told to drop their words. */
  public static void clearSources(Context context, boolean notify) {
    PersonalizationStore store = getInstance(context);
    // With notify, each source is first stored as empty, so its current words go out as deletions,
    // except user and auto-learned words. clearAll then wipes every key, including the timestamps
    // those calls wrote.
    if (notify) {
      for (String name : RawDataFiles.RAW_FILE_NAMES) {
        store.storeSourceWords(name, new ArrayList<String>(), 0);
      }
    }
    store.clearAll();
  }

  public static void saveWords(Context context, String source, Set<String> words, boolean replace) {
    // Stores under the raw name with the current time, through the same diff and broadcast as
    // onSourceData.
    getInstance(context).storeSourceWords(rawName(source), new ArrayList<>(words), System.currentTimeMillis());
  }

  /** The words are already stored and broadcast by storeSourceWords; nothing else is kept. */
  public static void notifyUpdated(Context context) {
  }

  /** Bodies of the sent text messages. */
  public static ArrayList<String> loadSmsWords(Context context) {
    return queryColumn(context, Uri.parse("content://sms/sent"), "body");
  }

  /** Words of the device's user dictionary. */
  public static ArrayList<String> loadDeviceWords(Context context) {
    return queryColumn(context, UserDictionary.Words.CONTENT_URI, UserDictionary.Words.WORD);
  }

  /**
   * The projection has a single column, so index 0 is that column. Rows with a null value are
   * skipped, and the cursor is closed in finally even when the query throws.
   */
  private static ArrayList<String> queryColumn(Context context, Uri uri, String column) {
    ArrayList<String> values = new ArrayList<>();
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
      while (cursor != null && cursor.moveToNext()) {
        if (cursor.getString(0) != null) {
          values.add(cursor.getString(0));
        }
      }
    } catch (Exception e) {
      // No permission or no provider: no words from this source.
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return values;
  }

  /** The text of the signed-in user's last tweets, stored as "twitter_raw.json" like the SMS bodies. */
  public static void fetchTwitterWords(final Context context, TwitterSession session, final PersonalizationService.SourceUpdater updater) {
    // Requests up to 200 of the user's own tweets. Success hands their texts to
    // updater.processWords, while failure only calls updater.complete, so nothing is passed on for
    // storage.
    new TwitterApiClient(session).getStatusesService().userTimeline(null, session.getUserName(), 200, null, null,
        true, true, false, false, new Callback<List<Tweet>>() {
          @Override
          public void success(Result<List<Tweet>> result) {
            ArrayList<String> texts = new ArrayList<>();
            for (Tweet tweet : result.data) {
              texts.add(tweet.text);
            }
            updater.processWords(context, texts);
          }

          @Override
          public void failure(TwitterException exception) {
            updater.complete();
          }
        });
  }

  /** The mail import runs in GmailIntentService, which stores its words as "gmail_raw.json". */
  public static void fetchGmailWords(Context context, String token, PersonalizationService.SourceUpdater updater) {
    Intent intent = new Intent(context, GmailIntentService.class);
    intent.putExtra("usernameKey", CloudAccounts.getAccountEmail(context));
    intent.putExtra("gmailTokenKey", token);
    context.startService(intent);
    // complete is called as soon as the service is started, without waiting for the import to
    // finish.
    updater.complete();
  }

  public static JSONObject exportJson(Context context) {
    JSONObject json = new JSONObject();
    try {
      // Builds one array per raw file name; a JSONException stops the loop and returns the object
      // as filled so far.
      for (String name : RawDataFiles.RAW_FILE_NAMES) {
        json.put(name, new JSONArray(getInstance(context).getWordsForSource(name)));
      }
    } catch (JSONException ignored) {
    }
    return json;
  }

  public static void importJson(Context context, JSONObject json) {
    PersonalizationStore store = getInstance(context);
    for (String name : RawDataFiles.RAW_FILE_NAMES) {
      // Sources absent from json, or not stored as an array, are left untouched. Each present one
      // replaces the stored set and is broadcast like fresh source data.
      JSONArray words = json.optJSONArray(name);
      if (words != null) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < words.length(); i++) {
          list.add(words.optString(i));
        }
        store.storeSourceWords(name, list, System.currentTimeMillis());
      }
    }
  }

  public static void persist(Context context) {
    getInstance(context).getPrefs().edit().commit();
  }

  public final void clearAll() {
    // Removes every key in the file, words and timestamps alike, without broadcasting;
    // clearSources sends the deletions first when asked to.
    this.prefs.edit().clear().commit();
  }

    /**
     * Splits each entry on whitespace, counts the words longer than minWordSize that pass
     * isValidWord, and keeps those counted at least minFrequency times. Example with (4, 3): the
     * entries "hello there", "hello" and "hello hi" give hello 3 and there 1, so only hello is
     * returned. Result order follows the HashMap, not the input.
     */
    private ArrayList<String> extractWords(JSONArray data, int minWordSize, int minFrequency) {
        HashMap<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < data.length(); i++) {
            try {
                for (String word : data.getString(i).split("\\s+")) {
                    if (word.length() > minWordSize && isValidWord(word)) {
                        if (counts.containsKey(word)) {
                            counts.put(word, counts.get(word) + 1);
                        } else {
                            counts.put(word, 1);
                        }
                    }
                }
            } catch (Exception e) {
                // Entries that cannot be read are skipped.
            }
        }
        // Drop words seen fewer than minFrequency times.
        Iterator<Map.Entry<String, Integer>> iterator = counts.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() < minFrequency) {
                iterator.remove();
            }
        }
        return new ArrayList<>(counts.keySet());
    }

    /**
     * Any character that is not a letter rejects the word, and at least one letter must be lower
     * case. So "Hello" passes, while "don't", "abc1" and "NASA" fail.
     */
    private static boolean isValidWord(String word) {
        boolean hasLetters = false;
        // Valid word must contain at least one lowercase.
        for (char c : word.toCharArray())
            if(!Character.isLetter(c))
                return false;
            else if(Character.isLowerCase(c))
                hasLetters = true;
        return hasLetters;
    }

}
