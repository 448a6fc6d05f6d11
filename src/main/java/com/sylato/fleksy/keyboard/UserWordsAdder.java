/*
 * Rebuilds the engine's user dictionary in one batch: loads the owner name, optionally reloads
 * contact names, then adds every user word with a single timed call. The shared userWordsReady
 * flag is false while this runs.
 */
package com.sylato.fleksy.keyboard;

final class UserWordsAdder implements Runnable {
    private final boolean refreshContacts;

    UserWordsAdder(boolean refreshContacts) {
        this.refreshContacts = refreshContacts;
    }

    @Override
    public final void run() {
        UserWordList.userWordsReady = false;
        try {
            com.crashlytics.android.Crashlytics.log(android.util.Log.DEBUG, "addUserWords", "Started adding user words");
            UserWordList.checkInitialized();
            UserWordList.loadOwnerName();
            if (this.refreshContacts) {
                UserWordList.loadContactNames();
            }
            // The timing covers only the dictionary add, not the loading steps before it.
            long startTime = System.currentTimeMillis();
            UserWordList.fleksyAPI.addWordsToDictionary(UserWordList.getAllUserWords());
            long timeTaken = System.currentTimeMillis() - startTime;
            com.crashlytics.android.Crashlytics.log(android.util.Log.DEBUG, "addUserWords", "Finished adding user words. Took: " + timeTaken + "ms");
            UserWordList.userWordsReady = true;
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the flag ends true even when a step throws.
            UserWordList.userWordsReady = true;
        }
    }
}
