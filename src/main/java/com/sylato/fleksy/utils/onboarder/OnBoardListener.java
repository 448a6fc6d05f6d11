/*
 * Applies restore data that OnBoardReceiver sends by broadcast. onReceive checks a fixed marker
 * string and a restore type, and passes that type through lookup tables. It then writes
 * achievements, boolean settings with a few numeric and string values, or experience settings into
 * shared preferences. Word lists take two steps: the dictionary case registers a local receiver
 * and parks the lists in static fields, and sendDictionaryBroadcast later fires that receiver,
 * which adds the words and unregisters itself. sendDictionaryBroadcast therefore reaches no
 * receiver unless the dictionary case ran first in the same process.
 */
package com.sylato.fleksy.utils.onboarder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.utils.abtest.AbTestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OnBoardListener extends BroadcastReceiver {

    /**
     * These hand the lists from the dictionary restore case to DictionaryRestoreReceiver. Each
     * restore replaces them, and they become null when the bundle lacks the matching key.
     */
    static ArrayList<String> restoredWords = new ArrayList<>();
    static ArrayList<String> restoredAutoWords = new ArrayList<>();

    /**
     * One shared instance, because LocalBroadcastManager unregisters by the same object that was
     * registered. Both the registration in the dictionary case and the receiver's self-unregister
     * use this field.
     */
    static BroadcastReceiver dictionaryReceiver = new DictionaryRestoreReceiver();

    /**
     * Sends a local broadcast that triggers the dictionary restore receiver, which unregisters
     * itself once it has run.
     * @param context - the context used to send the broadcast
     */
    public static void sendDictionaryBroadcast(Context context) {
        // This action must match the IntentFilter registered in the dictionary case, or the parked
        // words are never written.
        Intent triggerIntent = new Intent();
        triggerIntent.setAction("flesky.utils.onboarder.onboardlistener.user.dictionary.action");

        LocalBroadcastManager.getInstance(context).sendBroadcast(triggerIntent);
    }

    /**
     * Each broadcast handles exactly one restore type; OnBoardReceiver sends four separate
     * broadcasts, one per type.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        String secureString = extras.getString("fleksy.utils.onboarder.onboardlistener.secure.string.key");
        // Broadcasts without the expected marker string or without a restore type are ignored.
        if (secureString.equals("fleksy.utils.onboarder.onboardlistener.secure.string")
                && extras.containsKey("flesky.utils.onboarder.onboardlistener.restore.type.key")) {
            int idx = extras.getInt("flesky.utils.onboarder.onboardlistener.restore.type.key");
            // The received value first indexes RestoreType.getOrdinals(). That result minus one
            // then indexes RestoreTypeMap.values, and the entry found there picks the case, so the
            // raw extra never reaches the switch directly.
            idx = RestoreType.getOrdinals()[idx];
            Bundle contentBundle = extras.getBundle("fleksy.utils.onboarder.onboardlistener.content.bundle.key");

            switch (RestoreTypeMap.values[idx - 1]) {
                case 1:
                    // Expects a String-to-Integer HashMap, the shape SettingsMap.buildSettingsMap
                    // produces, and copies each pair as an int into the achievement_prefs file.
                    HashMap<String, Integer> achievements = (HashMap<String, Integer>) contentBundle.getSerializable("flesky.utils.onboarder.onboardlistener.content.map.bundle.key");
                    SharedPreferences.Editor aEditor = context.getSharedPreferences("achievement_prefs", Context.MODE_PRIVATE).edit();

                    for (Map.Entry<String, Integer> entry : achievements.entrySet()) {
                        aEditor.putInt(entry.getKey(), entry.getValue());
                    }

                    // apply writes the whole batch of edits together, in the background.
                    aEditor.apply();
                    break;
                case 2:
                    // The boolean settings come as one map. The held-tap delay, swipe factor and
                    // amazonUUID sit beside it directly in the content bundle and are written only
                    // when present.
                    HashMap<String, Boolean> settingsMap = (HashMap<String, Boolean>) contentBundle.getSerializable("flesky.utils.onboarder.onboardlistener.content.map.bundle.key");
                    SharedPreferences.Editor pEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                    for (Map.Entry<String, Boolean> entry : settingsMap.entrySet()) {
                        pEditor.putBoolean(entry.getKey(), entry.getValue());
                    }

                    String delayKey = context.getString(R.string.heldTapDelay);
                    if (contentBundle.containsKey(delayKey)) {
                        pEditor.putInt(delayKey, contentBundle.getInt(delayKey));
                    }

                    String swipeKey = context.getString(R.string.swipeFactor);
                    if (contentBundle.containsKey(swipeKey)) {
                        // Swipe factors above 1.9 are reset to 1.0: a sent 2.5 is stored as 1.0,
                        // while 1.5 or exactly 1.9 is kept.
                        pEditor.putFloat(swipeKey, contentBundle.getFloat(swipeKey) > 1.9f ? 1.0f : contentBundle.getFloat(swipeKey));
                    }

                    String amazonKey = "amazonUUID";
                    if (contentBundle.containsKey(amazonKey)) {
                        pEditor.putString(amazonKey, contentBundle.getString(amazonKey));
                    }

                    pEditor.apply();
                    break;
                case 3:
                    // Each experience setting falls back to a default when the bundle lacks its
                    // key. All ten preferences are therefore always written, replacing any
                    // existing values with defaults where keys are missing.
                    SharedPreferences.Editor eEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                    String showedTutorialKey = context.getString(R.string.showedTutorial_key);
                    eEditor.putBoolean(showedTutorialKey, contentBundle.getBoolean(showedTutorialKey, false));

                    String themesKey = context.getString(R.string.themes_key);
                    eEditor.putString(themesKey, contentBundle.getString(themesKey, ThemeManager.getInstance(context).getThemeEngine().getSource()));

                    String sizesKey = context.getString(R.string.sizes_key_port);
                    eEditor.putString(sizesKey, contentBundle.getString(sizesKey, context.getString(R.string.size_l)));

                    String autoCaseKey = context.getString(R.string.autoCaseBox_key);
                    eEditor.putBoolean(autoCaseKey, contentBundle.getBoolean(autoCaseKey,
                            AbTestManager.getInstance(context).getDefaultCase()));

                    String soundBoxKey = context.getString(R.string.soundBox_key);
                    eEditor.putBoolean(soundBoxKey, contentBundle.getBoolean(soundBoxKey, false));

                    String soundIntKey = context.getString(R.string.soundInt_key);
                    eEditor.putInt(soundIntKey, contentBundle.getInt(soundIntKey, 35));

                    String vibKeysBoxKey = context.getString(R.string.vibrateKeysBox_key);
                    eEditor.putBoolean(vibKeysBoxKey, contentBundle.getBoolean(vibKeysBoxKey, true));

                    String vibKeysIntKey = context.getString(R.string.vibrateKeysInt_key);
                    eEditor.putInt(vibKeysIntKey, contentBundle.getInt(vibKeysIntKey, 4));

                    String vibBtnsBoxKey = context.getString(R.string.vibrateBtnsBox_key);
                    eEditor.putBoolean(vibBtnsBoxKey, contentBundle.getBoolean(vibBtnsBoxKey, true));

                    String vibBtnsIntKey = context.getString(R.string.vibrateBtnsInt_key);
                    eEditor.putInt(vibBtnsIntKey, contentBundle.getInt(vibBtnsIntKey, 6));

                    eEditor.apply();
                    break;
                case 4:
                    // No words are added here. They wait in the static fields until
                    // sendDictionaryBroadcast triggers the receiver registered now.
                    LocalBroadcastManager.getInstance(context).registerReceiver(dictionaryReceiver,
                            new IntentFilter("flesky.utils.onboarder.onboardlistener.user.dictionary.action"));

                    // getSerializable returns null for a missing key, and
                    // DictionaryRestoreReceiver checks for that.
                    restoredWords = (ArrayList<String>) contentBundle.getSerializable("flesky.utils.onboarder.onboardlistener.content.map.bundle.key");
                    restoredAutoWords = (ArrayList<String>) contentBundle.getSerializable("flesky.utils.onboarder.onboardlistener.content.auto.words.bundle.key");

                    break;
                default:
                    break;
            }
        }

    }
}
