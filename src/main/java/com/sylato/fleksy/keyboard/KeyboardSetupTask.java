/*
 * Runs when the engine load callback fires. It prepares the owner's engine, points it at the app
 * files directory and reports the language pack version as an analytics property. It then tunes
 * key geometry on compact screens and loads user and personalization words into the dictionary
 * once per owner. Last, it syncs shortcuts and broadcasts that the dictionary is ready. The two
 * constructor flags only change what is reported: fromBundle marks the version and sendLanguage
 * allows the language property.
 */
package com.sylato.fleksy.keyboard;

import com.sylato.fleksy.api.LoadCallback;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.PersonalizationStore;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.settings.ShortcutManager;
import com.sylato.fleksy.utils.onboarder.OnBoardListener;

import java.util.List;

final class KeyboardSetupTask extends LoadCallback {
    private boolean fromBundle;
    private Fleksy owner;
    private boolean sendLanguage;

    KeyboardSetupTask(Fleksy fleksy, boolean fromBundle, boolean sendLanguage) {
        this.owner = fleksy;
        this.fromBundle = fromBundle;
        this.sendLanguage = sendLanguage;
    }

    @Override
    public final void onLoaded() {
        String string;
        Class cls = owner.tagClass;
        owner.prepareEngine();
        owner.fleksyApi.setIsTracking(true);
        owner.fleksyApi.setWritableDataDirectory(owner.getFilesDir().toString());
        List<String> listAvailableVersions = LanguagePackManager.getInstance(owner.context).listAvailableVersions(owner.languageCode);
        // Only the first listed version is reported. With no versions the value is "n/a", so a
        // bundled load with none reports "n/a (bundle)".
        if (listAvailableVersions.isEmpty()) {
            string = "n/a";
        } else {
            string = listAvailableVersions.get(0);
        }
        if (fromBundle) {
            string = string + " (bundle)";
        }
        owner.analytics.setSuperPropertyByResource(R.string.analytics_super_prop_jetfile, string);
        if (DeviceUtils.isCompactScreen()) {
            owner.fleksyApi.setKeyDistanceNE(19.3652f, 10.993f);
            owner.fleksyApi.setRotationNE(0.0f, 0.0139626f);
            owner.fleksyApi.setKeyDistance2NE(2.84181f, 17.9852f);
        }
        // wordsLoaded keeps these lists from being added again on later loads. Each list is joined
        // one word per line, and empty lists are skipped because joinLines would return an empty
        // string for them.
        if (!owner.wordsLoaded) {
            List<String> allWords = UserWordList.getInstance(owner.context).getAllWords(Fleksy.loadContacts);
            List allWords2 = PersonalizationStore.getInstance(owner.context).getAllWords();
            if (!allWords.isEmpty()) {
                owner.fleksyApi.addWordsToDictionary(UserWordList.joinLines(allWords));
            }
            if (!allWords2.isEmpty()) {
                owner.fleksyApi.addWordsToDictionary(UserWordList.joinLines(allWords2));
            }
            owner.setWordsLoaded(true);
        }
        ShortcutManager.getInstance(owner.context).syncShortcuts();
        OnBoardListener.sendDictionaryBroadcast(owner.context);
        // The language property is set only when language info exists and the caller asked for it.
        if (owner.languageInfo != null && sendLanguage) {
            owner.analytics.setSuperPropertyByResource(R.string.analytics_super_prop_language, owner.languageCode);
        }
    }
}
