/*
 * Builds per-source word lists on the IntentService worker thread, handling one intent at a time.
 * startSync puts a source name in the intent, and onHandleIntent either loads SMS or device text
 * directly or passes a SourceUpdater to PersonalizationStore's Twitter or Gmail fetch.
 * SourceUpdater.processWords counts alphabetic tokens, keeps those above a per-source threshold,
 * saves them, and calls onUpdated. onUpdated notifies the store and sends a local broadcast, and
 * the Twitter and Gmail updaters add their own step after it.
 */
package com.sylato.fleksy.personalization;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.twitter.sdk.android.core.t;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PersonalizationService extends IntentService {

    private static final String sourceKey = "com.sylato.fleksy.personalization.intent.source.key";
    private static String tokenKey  = "com.sylato.fleksy.personalization.intent.token.key";
    private static String updateBroadcast = "com.sylato.fleksy.personalization.update.broadcast";

    public PersonalizationService() {
        super("PersonalizationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Intents without a source name are ignored, and an unrecognised name falls through
            // the switch with no work done.
            if (intent.hasExtra(sourceKey)) {
                final String source = intent.getStringExtra(sourceKey);
                switch (source) {
                    case "sms":
                        new SourceUpdater(source).processWords(this, PersonalizationStore.loadSmsWords(this));
                        break;

                    case "device":
                        new SourceUpdater(source).processWords(this, PersonalizationStore.loadDeviceWords(this));
                        break;

                    case "twitter":
                        // The anonymous SourceUpdater subclasses run their extra step only after
                        // super.onUpdated has notified the store and broadcast.
                        PersonalizationStore.fetchTwitterWords(this, t.a().d().a(), new SourceUpdater(source) {
                            @Override
                            public final void onUpdated(boolean doAperture) {
                                super.onUpdated(doAperture);
                                t.a().d().b();
                            }
                        });
                        break;

                    case "gmail":
                        // Gmail needs a non-null token supplied in the extras under tokenKey;
                        // without one, nothing happens for this intent.
                        if (intent.hasExtra(tokenKey)) {
                            final String token = intent.getStringExtra(tokenKey);
                            if (token != null) {
                                PersonalizationStore.fetchGmailWords(this, token, new SourceUpdater(source) {
                                    @Override
                                    public final void onUpdated(boolean doAperture) {
                                        super.onUpdated(doAperture);
                                        try {
                                            // Removes the token from GoogleAuthUtil's cache. A
                                            // failure is only printed, and by then the update
                                            // broadcast has already been sent.
                                            GoogleAuthUtil.clearToken(PersonalizationService.this.getApplicationContext(), token);
                                        } catch (GoogleAuthException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                }
            }
        }
    }

    private HashMap<String, Integer> countWords(String source, ArrayList<String> words) {
        HashMap<String, Integer> map = new HashMap<>();

        for (String line : words) {
            for (String word : line.split("\\s+")) {
                // Only non-device sources are lowercased and trimmed, so device words keep their
                // case and "Word" and "word" are counted apart.
                if (!source.equalsIgnoreCase("device")) {
                    word = word.toLowerCase().trim();
                }

                // A token with any non-letter, such as "don't" or "hi,", is dropped. An empty
                // token, which split yields for a line that starts with whitespace, passes here
                // and is removed later by the length filter.
                if (isAlphabetic(word)) {
                    if (!map.containsKey(word)) {
                        map.put(word, 0);
                    }
                    map.put(word, map.get(word) + 1);
                }
            }
        }

        return map;
    }

    private static Set<String> selectFrequent(String source, HashMap<String, Integer> map) {
        Set<String> frequent = new HashSet<>();
        int threshold = 0;

        // An unlisted source keeps threshold 0, so every counted word qualifies.
        if ("sms".equalsIgnoreCase(source)) {
            threshold = 2;
        } else if ("device".equalsIgnoreCase(source)) {
            threshold = 0;
        } else if ("twitter".equalsIgnoreCase(source)) {
            threshold = 4;
        } else if ("gmail".equalsIgnoreCase(source)) {
            threshold = 5;
        }

        for (String key : map.keySet()) {
            // A word needs more than two letters and a count above the threshold. For sms, "hello"
            // seen 3 times is kept but seen twice is not, and "ok" is never kept.
            if (key.length() > 2 && map.get(key) > threshold) {
                frequent.add(key);
            }
        }

        return frequent;
    }

    private static boolean isAlphabetic(String s) {
        boolean alphabetic = false;
        for (char c : s.toCharArray()) {
            if (!Character.isLetter(c)) {
                return false;
            }
        }
        alphabetic = true;
        return alphabetic;
    }

    public class SourceUpdater {
        private String source;
        /**
         * Captured outer instance that serves as the context for notifications, since onUpdated
         * receives no context.
         */
        private PersonalizationService service = PersonalizationService.this;

        public SourceUpdater(String source) {
            this.source = source;
        }

        public final void processWords(Context context, ArrayList<String> words) {
            HashMap<String, Integer> map = countWords(this.source, words);
            Set<String> frequent = selectFrequent(this.source, map);
            PersonalizationStore.saveWords(context, this.source, frequent, true);
            onUpdated(true);
        }

        /**
         * Reports an update with no words processed, so onUpdated runs with false.
         */
        public final void complete() {
            onUpdated(false);
        }

        /**
         * Subclasses override this and must call super to keep the notification and broadcast.
         */
        public void onUpdated(boolean success) {
            PersonalizationStore.notifyUpdated(service);
            LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(updateBroadcast));
        }
    }

    public static void startSync(Context context, String source) {
        startSyncWithExtras(context, source, null);
    }

    public static void startSyncWithExtras(Context context, String source, Bundle extras){
        Intent intent = new Intent(context, PersonalizationService.class);
        intent.putExtra(sourceKey, source);
        // Extras are merged after the source, so an extra under the same key replaces it.
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);
    }
}
