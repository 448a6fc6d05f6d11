/*
 * Writes the user and auto-learned word lists that OnBoardListener parked in its static fields
 * into UserWordList. It runs only when a local broadcast arrives after those lists were received.
 */
package com.sylato.fleksy.utils.onboarder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sylato.fleksy.keyboard.UserWordList;

import java.util.ArrayList;

/**
 * Restores the user and auto-learned words, unregistering itself when triggered
 */
final class DictionaryRestoreReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unregister local broadcast receiver after it is run
        LocalBroadcastManager.getInstance(context).unregisterReceiver(OnBoardListener.dictionaryReceiver);

        ArrayList<String> words = OnBoardListener.restoredWords;
        ArrayList<String> autoWords = OnBoardListener.restoredAutoWords;

        // Restore words
        UserWordList list = UserWordList.getInstance(context);

        // Either list may be null when the restore bundle lacked its key, so each is checked. An
        // empty list adds nothing.
        if (words != null) { for (String word : words) { list.addUserWord(word); } }
        if (autoWords != null) { for (String word : autoWords) { list.addAutoLearnedWord(word); } }
    }
}
