/*
 * Keeps four word stores: custom words, auto-learned words, contact names and a snapshot of the
 * engine's temporary words. Each store is a separate SharedPreferences file whose keys are the
 * words, with empty values. Word lists go into the engine as newline-joined strings. getInstance
 * creates one instance lazily, and its constructor fills the static context, contact prefs and API
 * fields that the static helpers read. For that reason getInstance must run before loadOwnerName,
 * loadContactNames, getAllUserWords or clearContacts. getAllWords merges the three word stores and
 * may first refresh the contact store from the profile and the contacts provider.
 */
package com.sylato.fleksy.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public final class UserWordList {
    private static UserWordList instance;
    static boolean userWordsReady;
    /**
     * Application context, static so the static contact helpers can query the contacts provider;
     * the constructor sets it.
     */
    private static Context context;
    /**
     * Contact-name store whose keys are the words; static and instance code both use it.
     */
    static SharedPreferences contactPrefs;
    static FleksyAPI fleksyAPI;
    private BroadcastReceiver receiver = new WordUpdateReceiver(this);
    private SharedPreferences temporaryPrefs;
    private SharedPreferences userAutoLearnedPrefs;
    private SharedPreferences userWordPrefs;

    private UserWordList(Context context) {
        // The application context is kept so the singleton does not hold a reference to the
        // caller's own context.
        this.context = context.getApplicationContext();
        this.userWordPrefs = this.context.getSharedPreferences("userWordList", 0);
        this.contactPrefs = this.context.getSharedPreferences("contactList", 0);
        this.userAutoLearnedPrefs = this.context.getSharedPreferences("autoLearnedList", 0);
        this.temporaryPrefs = this.context.getSharedPreferences("temporaryDictonary", 0);
        this.fleksyAPI = new FleksyAPI();
        // Registration runs once, because the constructor is only reached from getInstance when no
        // instance exists yet.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.receiver, new IntentFilter("update_dictionary_broadcast"));
    }

    /**
     * Lazy singleton. The first caller's context is used, and contexts passed later are ignored.
     */
    public static UserWordList getInstance(Context context) {
        if (instance == null) {
            instance = new UserWordList(context);
        }
        return instance;
    }

    /**
     * Joins words with single newlines and no trailing newline: [a, b] gives "a\nb", and an empty
     * list gives an empty string.
     */
    public static String joinLines(List<String> list) {
        if (list.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String word : list) {
            stringBuilder.append(word);
            stringBuilder.append('\n');
        }
        // Drops the last newline that the loop added; the list is non-empty here, so the length is
        // at least 1.
        stringBuilder.setLength(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    public final List<String> getAutoLearnedWords() {
        List<String> arrayList = new ArrayList<>();
        if (this.userAutoLearnedPrefs != null) {
            arrayList.addAll(this.userAutoLearnedPrefs.getAll().keySet());
        }
        return arrayList;
    }

    /**
     * Sends every stored contact name to the engine. An UnsatisfiedLinkError from the native call
     * is swallowed, so the call then has no effect.
     */
    public final void addContactsToDictionary() {
        List<String> arrayList = new ArrayList<>(this.contactPrefs.getAll().keySet());
        if (arrayList.size() > 0) {
            try {
                this.fleksyAPI.addWordsToDictionary(joinLines(arrayList));
            } catch (UnsatisfiedLinkError e) {
            }
        }
    }

    /**
     * Removes contact words from the engine, then clears the contact store even if the engine call
     * failed.
     */
    public final void removeContactsFromDictionary() {
        List<String> arrayList = new ArrayList<>(this.contactPrefs.getAll().keySet());
        new StringBuilder().append(arrayList.size()).append(" contacts to remove");
        if (arrayList.size() > 0) {
            try {
                this.fleksyAPI.removeWordsFromDictionary(joinLines(arrayList));
            } catch (UnsatisfiedLinkError e) {
            }
        }
        clearContacts();
    }

    /**
     * A word is valid when it is non-null and non-empty and the context has been set.
     */
    private boolean isValidWord(String str) {
        return (str == null || str.length() <= 0 || this.context == null) ? false : true;
    }

    public final boolean addUserWord(String str) {
        String.format("addWordToDictionary(%s)", new Object[]{str});
        // The word is stored as a key with an empty value. commit writes synchronously and its
        // result is returned; invalid words return false without any write.
        return isValidWord(str) ? this.userWordPrefs.edit().putString(str, "").commit() : false;
    }

    public final boolean removeUserWord(String str) {
        return isValidWord(str) ? this.userWordPrefs.edit().remove(str).commit() : false;
    }

    public final boolean addAutoLearnedWord(String str) {
        return isValidWord(str) ? this.userAutoLearnedPrefs.edit().putString(str, "").commit() : false;
    }

    public final boolean removeAutoLearnedWord(String str) {
        return isValidWord(str) ? this.userAutoLearnedPrefs.edit().remove(str).commit() : false;
    }

    /**
     * Skips null or empty words, including the null that capitalizeName returns for rejected
     * names.
     */
    private static void putWord(String str, SharedPreferences.Editor editor) {
        if (str != null && !str.isEmpty()) {
            editor.putString(str, "");
        }
    }

    public static List<String> getUserWords(Context context) {
        return getInstance(context).getUserWords();
    }

    /**
     * Throws when no instance has been created yet.
     */
    static void checkInitialized() throws Exception {
        if (instance == null || fleksyAPI == null) {
            throw new Exception("User WordList is NULL!!! Did you initialize UserWordList?");
        }
    }

    /**
     * Stores the device owner's first and last name with the contact words.
     */
    static void loadOwnerName() {
        String[] profileNameParts = DeviceUtils.getProfileNameParts(context, null, null);
        SharedPreferences.Editor editor = contactPrefs.edit();
        // Both name parts pass through capitalizeName, so short or multi-part names are dropped
        // and never stored.
        putWord(capitalizeName(profileNameParts[0]), editor);
        putWord(capitalizeName(profileNameParts[1]), editor);
        editor.commit();
    }

    /**
     * User, auto-learned and contact words, one a line.
     */
    static String getAllUserWords() {
        // Calls getAllWords with contacts off, so only the owner-name refresh runs before the
        // merge. The instance must already exist.
        return joinLines(instance.getAllWords(false));
    }

    public final List<String> getUserWords() {
        this.userWordPrefs = this.context.getSharedPreferences("userWordList", 0);
        // Returns a new list, so callers can change it without touching the store.
        return new ArrayList<>(this.userWordPrefs.getAll().keySet());
    }

    private static void clearContacts() {
        contactPrefs.edit().clear().commit();
    }

    public final List<String> getAllWords(boolean loadContacts) {
        try {
            // A missing API or context throws into the catch below. That skips the contact
            // refresh, but the stored words are still returned.
            if (this.fleksyAPI == null || this.context == null) {
                throw new Exception("User WordList is NULL!!! Did you initialize UserWordList?");
            }
            // On API 14 and above the device owner's name parts are added to the contact store on
            // every call.
            if (Build.VERSION.SDK_INT >= 14) {
                String[] profileNameParts = DeviceUtils.getProfileNameParts(this.context, null, null);
                SharedPreferences.Editor editor = this.contactPrefs.edit();
                putWord(capitalizeName(profileNameParts[0]), editor);
                putWord(capitalizeName(profileNameParts[1]), editor);
                editor.commit();
            }
            if (loadContacts) {
                loadContactNames();
            }
        } catch (Exception e) {
        }
        // Order is user words, then auto-learned words, then contacts. A word held in more than
        // one store appears more than once.
        List<String> arrayList = new ArrayList<>();
        arrayList.addAll(this.userWordPrefs.getAll().keySet());
        arrayList.addAll(getAutoLearnedWords());
        arrayList.addAll(this.contactPrefs.getAll().keySet());
        new StringBuilder("Returning: ").append(arrayList.size()).append(" user words!");
        return arrayList;
    }

    /**
     * Rebuilds the contact store from scratch: it is cleared first, then each structured-name row
     * adds its given name (data2) and family name (data3). Rows are sorted by data1, the display
     * name.
     */
    static void loadContactNames() {
        if (Build.VERSION.SDK_INT >= 14) {
            long currentTimeMillis = System.currentTimeMillis();
            clearContacts();
            SharedPreferences.Editor editor = contactPrefs.edit();
            String[] selectionArgs = new String[]{"vnd.android.cursor.item/name"};
            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype = ?", selectionArgs, "data1");
            if (cursor != null) {
                int givenNameIndex = cursor.getColumnIndex("data2");
                int familyNameIndex = cursor.getColumnIndex("data3");
                while (cursor.moveToNext()) {
                    // A failure reading one row is caught, so the remaining rows are still
                    // processed.
                    try {
                        String givenName = cursor.getString(givenNameIndex);
                        String familyName = cursor.getString(familyNameIndex);
                        putWord(capitalizeName(givenName), editor);
                        putWord(capitalizeName(familyName), editor);
                    } catch (Exception e) {
                        new StringBuilder("Error getting contact name: ").append(e);
                    }
                }
                // Edits are committed only when the query returned a cursor. With a null cursor
                // the store stays cleared by the earlier commit.
                editor.commit();
                cursor.close();
            }
            currentTimeMillis = System.currentTimeMillis() - currentTimeMillis;
            new StringBuilder("Took: ").append(currentTimeMillis).append("ms to get ContactData");
        }
    }

    // Returns the name with its first letter capitalized if it is a single alphabetic word of at least three letters, else null.
    private static String capitalizeName(String str) {
        if (str != null) {
            // Split on anything but ASCII letters, with trailing empty parts removed. "anna" gives
            // "Anna" and "Ann-" gives ["Ann"], which also gives "Ann". "Jo" is too short, and
            // "Mary-Ann" splits into two parts and returns null.
            String[] split = str.split("[^A-Za-z]");
            if (split.length <= 1 && split.length != 0 && split[0].length() >= 3) {
                String lowerCase = split[0].toLowerCase();
                boolean allLetters = true;
                for (char ch : lowerCase.toCharArray()) {
                    if (!Character.isLetter(Character.valueOf(ch).charValue())) {
                        allLetters = false;
                        break;
                    }
                }
                String capitalized = null;
                if (allLetters) {
                    char[] chars = lowerCase.toCharArray();
                    chars[0] = Character.toUpperCase(chars[0]);
                    capitalized = new String(chars);
                }
                return capitalized;
            }
        }
        return null;
    }

    /**
     * Replaces the temporary store with the engine's current temporary-dictionary words. Nothing
     * happens when the store or the API is null.
     */
    public final void saveTemporaryWords(FleksyAPI fleksyAPI) {
        if (this.temporaryPrefs != null && fleksyAPI != null) {
            SharedPreferences.Editor editor = this.temporaryPrefs.edit();
            editor.clear();
            for (String str : fleksyAPI.getWordsInTemporaryDictionary()) {
                new StringBuilder("Saving temp word: ").append(str);
                editor.putString(str, "");
            }
            editor.commit();
        }
    }
}
