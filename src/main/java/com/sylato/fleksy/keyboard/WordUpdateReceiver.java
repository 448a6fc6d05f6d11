/*
 * Handles dictionary-update broadcasts by reading lists of added and deleted words from the intent
 * extras. Each list goes to a new engine API object as newline-separated text, additions first and
 * removals second. A missing or empty list is skipped. A native UnsatisfiedLinkError is logged
 * through the event tracker instead of propagating. The constructor keeps no reference to the word
 * list it is given.
 */
package com.sylato.fleksy.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylato.fleksy.api.FleksyAPI;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;

final class WordUpdateReceiver extends BroadcastReceiver {
    WordUpdateReceiver(UserWordList userWordList) {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            ArrayList<String> addedWords = extras.getStringArrayList("added_words_key");
            FleksyAPI fleksyAPI = new FleksyAPI();
            StringBuilder stringBuilder;
            if (addedWords != null) {
                stringBuilder = new StringBuilder();
                for (String word : addedWords) {
                    // Unlike joinLines, each word keeps a trailing newline, so [a, b] gives
                    // "a\nb\n".
                    stringBuilder.append(word).append('\n');
                }
                if (!stringBuilder.toString().isEmpty()) {
                    fleksyAPI.addWordsToDictionary(stringBuilder.toString());
                }
            }
            ArrayList<String> deletedWords = extras.getStringArrayList("deleted_words_key");
            if (deletedWords != null) {
                stringBuilder = new StringBuilder();
                for (String word : deletedWords) {
                    stringBuilder.append(word).append('\n');
                }
                if (!stringBuilder.toString().isEmpty()) {
                    // Removal runs after addition, so a word present in both lists ends up
                    // removed.
                    fleksyAPI.removeWordsFromDictionary(stringBuilder.toString());
                }
            }
        } catch (UnsatisfiedLinkError e) {
            EventTracker.getInstance(context);
            EventTracker.logException(e);
        }
    }
}
