/*
 * Reacts to the package-added broadcast for the keyboard package, but not when the install is a
 * replacement. It reads achievements, settings, experience preferences and word lists from this
 * app's storage. It then sends them as four explicit broadcasts to that package's OnBoardListener,
 * in type order 1 to 4. sendRestoreBroadcast wraps each payload Bundle with a marker string and a
 * restore type. The bundle keys and value types here must stay in step with what OnBoardListener
 * reads.
 */
package com.sylato.fleksy.utils.onboarder;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.UserWordList;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.utils.abtest.AbTestManager;

import java.util.ArrayList;
import java.util.HashMap;

public class OnBoardReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // For package-added broadcasts the data string is a package URI. contains is a substring
        // match, so any package name containing the keyboard's name also passes.
        String intentString = intent.getDataString();
        String action = intent.getAction();

        if (intentString != null && action.equals(Intent.ACTION_PACKAGE_ADDED)
                && intentString.contains("com.sylato.fleksy.keyboard")
                && !intent.hasExtra(Intent.EXTRA_REPLACING)) { // ignore package replacements

            Bundle dataBundle;
            Bundle bundleExtras;

            // Restore achievements
            dataBundle = new Bundle();
            // Type 1 carries achievement progress, keyed by each achievement's identifier string.
            dataBundle.putSerializable("flesky.utils.onboarder.onboardlistener.content.map.bundle.key", SettingsMap.buildSettingsMap(context));
            sendRestoreBroadcast(context, dataBundle, 1);

            // Restore preferences
            dataBundle = new Bundle();

            // Type 2 carries eleven boolean settings in one HashMap under the content map key.
            // Each is read with the default that applies when this app never stored it.
            HashMap<String, Boolean> buildSettingsMap = new HashMap<>();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            String autoKey = context.getString(R.string.autocorrect_key);
            buildSettingsMap.put(autoKey, sharedPref.getBoolean(autoKey,true));

            String contactsKey = context.getString(R.string.importContacts_key);
            buildSettingsMap.put(contactsKey, sharedPref.getBoolean(contactsKey,true));

            String learnKey = context.getString(R.string.auto_learn_key);
            buildSettingsMap.put(learnKey, sharedPref.getBoolean(learnKey,true));

            String deleteKey = context.getString(R.string.alwaysDelete_key);
            buildSettingsMap.put(deleteKey, sharedPref.getBoolean(deleteKey,true));

            String spaceKey = context.getString(R.string.spaceBox_key);
            buildSettingsMap.put(spaceKey, sharedPref.getBoolean(spaceKey,true));

            String voiceKey = context.getString(R.string.voiceBox_key);
            buildSettingsMap.put(voiceKey, sharedPref.getBoolean(voiceKey,false));

            String punctuationKey = context.getString(R.string.smartPunct_key);
            buildSettingsMap.put(punctuationKey, sharedPref.getBoolean(punctuationKey,true));

            String capsKey = context.getString(R.string.autoCapsBox_key);
            buildSettingsMap.put(capsKey, sharedPref.getBoolean(capsKey,true));

            String enterKey = context.getString(R.string.swapEnterDel_key);
            buildSettingsMap.put(enterKey, sharedPref.getBoolean(enterKey,false));

            String symbolsKey = context.getString(R.string.addSymbols_key);
            buildSettingsMap.put(symbolsKey, sharedPref.getBoolean(symbolsKey,false));

            String invertKey = context.getString(R.string.invertUpDwn_key);
            buildSettingsMap.put(invertKey, sharedPref.getBoolean(invertKey,false));

            dataBundle.putSerializable("flesky.utils.onboarder.onboardlistener.content.map.bundle.key", buildSettingsMap);

            // The held-tap delay, swipe factor and amazonUUID go straight into the content bundle,
            // not into the map, which is where OnBoardListener looks them up by key.
            SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(context);

            String heldTapKey = context.getString(R.string.heldTapDelay);
            dataBundle.putInt(heldTapKey, sharedPref2.getInt(heldTapKey, 200));

            String swipeKey = context.getString(R.string.swipeFactor);
            // The listener resets any swipe factor above 1.9 to 1.0, so a stored 2.0 ends up as
            // 1.0 on the keyboard side.
            dataBundle.putFloat(swipeKey, sharedPref2.getFloat(swipeKey, 1f));

            String amazonKey = "amazonUUID";
            // This value is always put, so the listener's containsKey check passes and it copies
            // whatever was read here, default included.
            dataBundle.putString(amazonKey, sharedPref2.getString(amazonKey, ""));

            sendRestoreBroadcast(context, dataBundle, 2);

            // Restore experience
            dataBundle = new Bundle();
            // Type 3 carries ten experience preferences. The listener uses its own defaults only
            // for keys missing from this bundle, and all ten are put here, so these values are the
            // ones stored.
            SharedPreferences sharedPref3 = PreferenceManager.getDefaultSharedPreferences(context);

            String showedTutorialKey = context.getString(R.string.showedTutorial_key);
            dataBundle.putBoolean(showedTutorialKey, sharedPref3.getBoolean(showedTutorialKey,false));

            String themesKey = context.getString(R.string.themes_key);
            // The theme default is the current theme engine's source; the case default below comes
            // from AbTestManager.
            dataBundle.putString(themesKey, sharedPref3.getString(themesKey, ThemeManager.getInstance(context).getThemeEngine().getSource()));

            String portraitKey = context.getString(R.string.sizes_key_port);
            dataBundle.putString(portraitKey, sharedPref3.getString(portraitKey,context.getString(R.string.size_l)));

            String caseKey = context.getString(R.string.autoCaseBox_key);
            dataBundle.putBoolean(caseKey, sharedPref3.getBoolean(caseKey,AbTestManager.getInstance(context).getDefaultCase()));

            String soundKey = context.getString(R.string.soundBox_key);
            dataBundle.putBoolean(soundKey, sharedPref3.getBoolean(soundKey,true));

            String soundqualityKey = context.getString(R.string.soundInt_key);
            dataBundle.putInt(soundqualityKey, sharedPref3.getInt(soundqualityKey,35));

            String hapticKey = context.getString(R.string.vibrateKeysBox_key);
            dataBundle.putBoolean(hapticKey, sharedPref3.getBoolean(hapticKey,true));

            String keysQualityKey = context.getString(R.string.vibrateKeysInt_key);
            dataBundle.putInt(keysQualityKey, sharedPref3.getInt(keysQualityKey, 4));

            String functionKey = context.getString(R.string.vibrateBtnsBox_key);
            dataBundle.putBoolean(functionKey, sharedPref3.getBoolean(functionKey,true));

            String functionQualityKey = context.getString(R.string.vibrateBtnsInt_key);
            dataBundle.putInt(functionQualityKey, sharedPref3.getInt(functionQualityKey,6));

            sendRestoreBroadcast(context, dataBundle, 3);

            // Restore words
            bundleExtras = new Bundle();
            // Type 4 carries the user words and auto-learned words, sent as ArrayList because
            // OnBoardListener casts each back to ArrayList<String>.
            bundleExtras.putSerializable("flesky.utils.onboarder.onboardlistener.content.map.bundle.key", (ArrayList<String>) UserWordList.getInstance(context).getUserWords());
            bundleExtras.putSerializable("flesky.utils.onboarder.onboardlistener.content.auto.words.bundle.key", (ArrayList<String>) UserWordList.getInstance(context).getAutoLearnedWords());

            // On the listener side this only registers the dictionary receiver and stores the
            // lists. The words reach UserWordList after OnBoardListener.sendDictionaryBroadcast
            // runs in that process.
            sendRestoreBroadcast(context, bundleExtras, 4);
        }
    }

    /**
     * Sends a restore broadcast to the keyboard's OnBoardListener
     * @param context - app's context
     * @param dataBundle - the content to restore
     * @param restoreType - the restore type, sent shifted down by one
     */
    private static void sendRestoreBroadcast(Context context, Bundle dataBundle, int restoreType) {
        // The action comes from a string resource, while the explicit ComponentName fixes the
        // target class in the keyboard package. The broadcast is therefore delivered to
        // OnBoardListener alone.
        String restoreAction = context.getString(R.string.onboarder_action);

        Intent intent = new Intent();
        intent.setAction(restoreAction);
        intent.setPackage("com.sylato.fleksy.keyboard");
        intent.setComponent(new ComponentName("com.sylato.fleksy.keyboard", "com.sylato.fleksy.utils.onboarder.OnBoardListener"));

        Bundle outBundle = new Bundle();
        // OnBoardListener drops any broadcast whose marker string differs from this one.
        outBundle.putString("fleksy.utils.onboarder.onboardlistener.secure.string.key", "fleksy.utils.onboarder.onboardlistener.secure.string");
        // Types 1 to 4 go out as 0 to 3; type 4, for example, is sent as 3. The listener passes
        // the value through its lookup tables before choosing a case.
        outBundle.putInt("flesky.utils.onboarder.onboardlistener.restore.type.key", restoreType - 1);
        outBundle.putBundle("fleksy.utils.onboarder.onboardlistener.content.bundle.key", dataBundle);

        intent.putExtras(outBundle);

        // Sent with Context.sendBroadcast rather than LocalBroadcastManager, which delivers only
        // within the process. The target is addressed by package and component name.
        context.sendBroadcast(intent);
    }
}
