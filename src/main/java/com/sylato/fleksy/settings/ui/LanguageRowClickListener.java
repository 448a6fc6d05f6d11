/*
 * Handles clicks on a language row's layouts icon. A pack with more than one layout gets a layout
 * picker, preselected with the saved layout and given a preferences editor to store the choice. An
 * empty-code pack with at most one layout gets the invert-swipes dialog instead. Any other pack
 * gets nothing.
 */
package com.sylato.fleksy.settings.ui;

import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.language.LanguagePack;

import java.util.List;

final class LanguageRowClickListener implements View.OnClickListener {
    private LanguageRow row;
    private LanguagePack item;
    private LanguagesActivity activity;

    LanguageRowClickListener(LanguageRow languageRow, LanguagePack languagePack, LanguagesActivity languagesActivity) {
        row = languageRow;
        item = languagePack;
        activity = languagesActivity;
    }

    @Override
    public final void onClick(View view) {
        // Ignores the click unless the icon is actually on screen.
        if (view.isShown()) {
            List<String> layouts = item.getLayouts().layoutNames;
            if (layouts.size() > 1) {
                // The preference key is the kb_layout string followed by the language code, giving
                // one saved layout per language.
                String langPre = row.getContext().getString(R.string.kb_layout) + item.getLanguageCode();
                // Falls back to the pack's default layout; if the saved name is not in the list,
                // indexOf yields -1.
                String savedLayout = activity.getPreferences().getString(langPre, item.getLayouts().defaultLayout);
                activity.showLayoutChoice((String[]) layouts.toArray(new String[layouts.size()]), layouts.indexOf(savedLayout), langPre, activity.getPreferences().edit());
            } else if (item.isEmptyCode()) {
                // The invert-swipes setting defaults to true when it has never been saved.
                activity.showInvertSwipesDialog(activity.getPreferences().getBoolean(row.getContext().getString(R.string.invertSwipes), true), activity.getPreferences().edit());
            }
        }
    }
}
