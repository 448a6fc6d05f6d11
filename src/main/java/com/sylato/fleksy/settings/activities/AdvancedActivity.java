/*
 * Builds the advanced settings screen as a list of slider, checkbox and radio rows, and writes
 * each change straight to the shared preferences. Slider and checkbox rows carry a PrefItem tag
 * holding the preference key and its range or default. onSettingChanged reads that tag to decide
 * how to store the row's value, then refreshes the keyboard. The two radio rows carry no tag and
 * open their own activities; onResume re-reads their stored values through refreshValueSections.
 * The legacy layout checkbox decides which rows are visible: swap-enter and always-delete show
 * only when it is on, the magic button row only when it is off, and markDialogShown keeps that in
 * step.
 */
package com.sylato.fleksy.settings.activities;

import android.os.Bundle;
import android.view.View;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.SectionListActivity;
import com.sylato.fleksy.settings.activities.radio.RadioMagicButtonActivity;
import com.sylato.fleksy.settings.activities.radio.RadioSpaceFadeActivity;
import com.sylato.fleksy.settings.options.SettingsSection;
import com.sylato.fleksy.utils.MathUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

/**
 * User controllable advanced settings
 */
public class AdvancedActivity extends SectionListActivity {

    /**
     * Section ids returned by addSection in onCreate. They stay -1 until then, and onResume and
     * markDialogShown look the rows up by them.
     */
    private int spaceFadeRowId = -1;
    private int swapEnterRowId = -1;
    private int alwaysDeleteRowId = -1;
    private int magicButtonRowId = -1;

    @Override
    public final boolean isLoaded() {
        markDialogDismissed();
        // Reports loaded only when showSetupDialogIfNeeded returns false, meaning no setup dialog
        // had to be shown.
        return !showSetupDialogIfNeeded();
    }

    @Override
    public final void onSettingChanged(final SettingsSection section) {
        // Only rows tagged with a PrefItem are stored here; the untagged radio rows fall through
        // and do nothing.
        final Object tag = section.getRootView().getTag();
        if (tag instanceof PrefItem) {
            final PrefItem pref = (PrefItem) tag;
            if (section.hasCheckBox() && pref.key != null) {
                // commit() blocks until the value is written, so it is persisted before the
                // keyboard is refreshed.
                preferences.edit().putBoolean(pref.key, section.isChecked()).commit();
                refreshKeyboard(false);
                // The legacy layout row is recognised by its title text. Toggling it re-runs
                // markDialogShown to swap the legacy rows and the magic button row, and records
                // the new value as an analytics super property.
                if (section.getTitle().contains(getString(R.string.legacyLayout))) {
                    markDialogShown();
                    EventTracker.getInstance(section.getContext()).setSuperPropertyByResource(R.string.analytics_people_prop_legacy_btn_layout, String.valueOf(section.isChecked()));
                }
            }
            if (section.hasSlider() && pref.key != null) {
                // Int and float sliders are told apart by which default is positive. The tap-delay
                // item has defaultInt 200, so it stores an int. The swipe-length item leaves
                // defaultInt at 0 and has defaultFloat 1.0, so it stores a float. An item with
                // neither default above zero stores nothing.
                if (pref.defaultInt > 0) {
                    // The slider position is mapped back into the item's range with max passed
                    // before min, the same argument order percentOf gets when the slider is
                    // created.
                    preferences.edit().putInt(pref.key, (int) MathUtils.interpolate(section.getProgress(), pref.maxInt, pref.minInt)).commit();
                } else if (pref.defaultFloat > 0f) {
                    preferences.edit().putFloat(pref.key, MathUtils.interpolate(section.getProgress(), pref.maxFloat, pref.minFloat)).commit();
                }
                refreshKeyboard(false);
            }
        }
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_sections_input_layout;
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each slider is created from two positions, both turned into positions by percentOf over
        // the item's max and min: the default value, and the stored value (or the default when
        // none is stored).
        PrefItem pref = new PrefItem(R.string.heldTapDelay_key, 400, 0, 200);
        addSection(createSliderRow(getString(R.string.tapNHoldDelay), createIconItem(R.string.icon_settings_duration),
                MathUtils.percentOf(pref.defaultInt, pref.maxInt, pref.minInt),
                MathUtils.percentOf(preferences.getInt(pref.key, pref.defaultInt), pref.maxInt, pref.minInt))
                .setTag(pref));
        addDivider();
        PrefItem pref1 = new PrefItem(R.string.swipeFactor_key, 1.9f, .1f, 1.0f);
        addSection(createSliderRow(getString(R.string.swipeLength), createIconItem(R.string.icon_settings_swipe),
                MathUtils.percentOf(pref1.defaultFloat, pref1.maxFloat, pref1.minFloat),
                MathUtils.percentOf(preferences.getFloat(pref1.key, pref1.defaultFloat), pref1.maxFloat, pref1.minFloat))
                .setTag(pref1));
        addDivider();
        PrefItem pref2 = new PrefItem(R.string.homerow_key, true);
        addSection(createCheckSection(getString(R.string.homerow), pref2.readBoolean()).setTag(pref2));
        addDivider();
        // Radio rows keep their returned id so onResume can refresh the value shown under them
        // each time the screen resumes.
        spaceFadeRowId = addSection(createRadioRow(getString(R.string.spaceInfo),
                preferences.getString(getString(R.string.fadingIcons_key), getString(R.string.fadingIcons_default)), RadioSpaceFadeActivity.class));
        addDivider();
        PrefItem pref3 = new PrefItem(R.string.legacy_layout_key, false);
        addSection(createCheckSection(getString(R.string.legacyLayout), pref3.readBoolean()).setTag(pref3));
        // Read once here to set the initial visibility; later changes to the flag are applied by
        // markDialogShown.
        final boolean legacySet = pref3.readBoolean();
        PrefItem pref6 = new PrefItem(R.string.swapEnterDel_key, false);
        // Each of these rows gets a divider added under its preference key string. markDialogShown
        // finds that divider with findViewWithTag and shows or hides it together with its row.
        final View row5 = addDivider(pref6.key);
        row5.setVisibility(legacySet ? View.VISIBLE : View.GONE);
        swapEnterRowId = addSection(createCheckSection(getString(R.string.swapEnterDelete), pref6.readBoolean()).setTag(pref6).setVisible(legacySet));
        PrefItem pref7 = new PrefItem(R.string.alwaysDelete_key, true);
        final View row6 = addDivider(pref7.key);
        row6.setVisibility(legacySet ? View.VISIBLE : View.GONE);
        alwaysDeleteRowId = addSection(createCheckSection(getString(R.string.swipeLeftDelWords), pref7.readBoolean()).setTag(pref7).setVisible(legacySet));
        final View row7 = addDivider(getString(R.string.magicButton_key));
        row7.setVisibility(!legacySet ? View.VISIBLE : View.GONE);
        magicButtonRowId = addSection(createRadioRow(getString(R.string.magicBtn), preferences.getString(getString(R.string.magicButton_key),
                getString(R.string.magic_default)), RadioMagicButtonActivity.class).setVisible(!legacySet));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each array is {row id, preference key, default, values array, display array} for one
        // radio row.
        refreshValueSections(new int[] {magicButtonRowId, R.string.magicButton_key, R.string.magic_default, R.array.magic_vals, R.array.magic_settings,},
                new int[] {spaceFadeRowId, R.string.fadingIcons_key, R.string.fadingIcons_default, R.array.fadingIcons_vals, R.array.fadingIcons_settings});
        // Re-applies the legacy layout visibility so it matches the stored flag each time the
        // screen resumes.
        markDialogShown();
    }

    // Shows the legacy-layout rows or the magic button rows, depending on the legacy layout setting
    private void markDialogShown() {
        // Defaults to false, the same default the legacy layout checkbox uses in onCreate.
        boolean showLegacyFields = preferences.getBoolean(getString(R.string.legacy_layout_key), false);
        boolean heightChanged = false;
        View view = sectionsLayout.findViewWithTag(getString(R.string.magicButton_key));
        // Each check flags a change when a view's current shown state differs from its target. For
        // the magic button views the target is visible when the flag is off, so isShown() equal to
        // the flag means the view must flip. isShown() also counts ancestors.
        heightChanged |= view.isShown() == showLegacyFields;
        view.setVisibility(showLegacyFields ? View.GONE : View.VISIBLE);
        view = sectionsLayout.findViewById(magicButtonRowId);
        heightChanged |= view.isShown() == showLegacyFields;
        view.setVisibility(showLegacyFields ? View.GONE : View.VISIBLE);
        view = sectionsLayout.findViewWithTag(getString(R.string.swapEnterDel_key));
        heightChanged |= view.isShown() != showLegacyFields;
        view.setVisibility(showLegacyFields ? View.VISIBLE : View.GONE);
        view = sectionsLayout.findViewById(swapEnterRowId);
        heightChanged |= view.isShown() != showLegacyFields;
        view.setVisibility(showLegacyFields ? View.VISIBLE : View.GONE);
        view = sectionsLayout.findViewWithTag(getString(R.string.alwaysDelete_key));
        heightChanged |= view.isShown() != showLegacyFields;
        view.setVisibility(showLegacyFields ? View.VISIBLE : View.GONE);
        view = sectionsLayout.findViewById(alwaysDeleteRowId);
        heightChanged |= view.isShown() != showLegacyFields;
        view.setVisibility(showLegacyFields ? View.VISIBLE : View.GONE);
        // Scrolls only when at least one view changed visibility, bringing rows that appear near
        // the end of the list into view.
        if (heightChanged) {
            scrollToBottom();
        }
    }

    /**
     * Describes one preference row: its key plus an int range, a float range or a boolean default,
     * read by onSettingChanged to choose how to store the row's value.
     */
    private final class PrefItem {

        /**
         * Fields not set by the chosen constructor keep their zero or false defaults.
         * onSettingChanged relies on those zeros to tell int items from float items.
         */
        float defaultFloat;
        int minInt;
        float minFloat;
        int defaultInt;
        float maxFloat;
        private boolean defaultBoolean;
        int maxInt;
        String key;

        public PrefItem(final int keyResId, final int maxInt, final int minInt, final int defaultInt) {
            this.key = getString(R.string.heldTapDelay_key);
            this.maxInt = 400;
            this.minInt = 0;
            this.defaultInt = 200;
        }

        public PrefItem(final int keyResId, final float maxFloat, final float minFloat, final float defaultFloat) {
            this.key = getString(R.string.swipeFactor_key);
            this.maxFloat = 1.9f;
            this.minFloat = .1f;
            this.defaultFloat = 1.0f;
        }

        public PrefItem(final int keyResId, final boolean defaultBoolean) {
            this.key = getString(keyResId);
            this.defaultBoolean = defaultBoolean;
        }

        /**
         * Falls back to the constructor's default when the key has never been written.
         */
        public final boolean readBoolean() {
            return preferences.getBoolean(key, defaultBoolean);
        }

        public final int clampedDefaultInt() {
            return (int) MathUtils.percentOf(defaultInt, maxInt, minInt);
        }

        public final int clampedDefaultFloat() {
            return MathUtils.percentOf(defaultFloat, maxFloat, minFloat);
        }

        public final int readClampedInt() {
            return (int) MathUtils.percentOf(preferences.getInt(key, defaultInt), maxInt, minInt);
        }

        public final int readClampedFloat() {
            return MathUtils.percentOf(preferences.getFloat(key, defaultFloat), maxFloat, minFloat);
        }
    }
}
