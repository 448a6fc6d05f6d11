/*
 * Base for settings screens made of SettingsSection rows stacked in the sections layout.
 * Subclasses create rows with the create* factories and add them with addSection, which also
 * records them in a list. When a row reports its view id through getSection, the matching section
 * can launch its linked activity, syncs its slider and is passed to onSettingChanged. Helpers add
 * dividers and spacers, scroll the container to the end, and refresh displayed option names from
 * stored preferences.
 */
package com.sylato.fleksy.settings.activities.base;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.list.SectionProvider;
import com.sylato.fleksy.settings.options.SettingsSection;

import java.util.LinkedList;
import java.util.List;

public abstract class SectionListActivity extends FeedbackBaseActivity implements SectionProvider {
    protected LinearLayout sectionsLayout;
    private ScrollView scrollView;
    private List<SettingsSection> sections;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup container = (ViewGroup) this.findViewById(R.id.frame_container);
        // The ScrollView is kept only when frame_container is one; otherwise scrollView stays null
        // and scrollToBottom does nothing.
        if (container instanceof ScrollView) {
            this.scrollView = (ScrollView) container;
        }

        sectionsLayout = (LinearLayout) this.findViewById(R.id.sections);
        sections = new LinkedList<>();
    }

    /**
     * A section is only found while the sections layout is shown. When none matches, null is
     * returned and nothing else happens.
     */
    @Override
    public final SettingsSection getSection(int id) {
        SettingsSection section = null;

        if (sectionsLayout.isShown()) {
            for (SettingsSection s : sections) {
                // This is a linear scan where the first section whose root view id matches wins.
                if (id == s.getRootView().getId()) {
                    section = s;
                    break;
                }
            }
        }

        this.removeSection(section);

        return section;
    }

    /**
     * Restores the preference values to the sections.
     * @param customArgs Variable arguments of integer arrays where the:
     *                   0. int is the section integer id
     *                   1. int is the preference reference
     *                   2. int is def value
     *                   3. int is options array for curr pref
     *                   4. int is option names array for curr pref
     */
    protected final void refreshValueSections(int[]... customArgs) {
        // Each array holds five ints: section view id, preference key, default, values array and
        // names array. For example, if "b" is stored with values {"a","b"} and names {"A","B"},
        // the section shows "B". If nothing matches, the text is left unchanged.
        for (int[] settings : customArgs) {
            // The view must exist inside sectionsLayout and carry its SettingsSection as its tag.
            SettingsSection section = (SettingsSection) sectionsLayout.findViewById(settings[0]).getTag();
            String pref = this.preferences.getString(this.getString(settings[1]), this.getString(settings[2]));

            String[] options = this.getResources().getStringArray(settings[3]);
            String[] optionNames = this.getResources().getStringArray(settings[4]);

            for (int i = 0; i < options.length && i < optionNames.length; i++) {
                if (pref.equals(options[i])) {
                    section.setSelectedText(optionNames[i]);
                    break;
                }
            }
        }
    }

    protected final void scrollToBottom() {
        if (this.scrollView != null) {
            final SectionListActivity activity = this;
            // Posting defers the scroll until after the pending layout pass, so fullScroll sees
            // the final content height.
            this.scrollView.post(new Runnable() {
                public void run() {
                    activity.scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    private void removeSection(SettingsSection section) {
        if (section != null) {
            // Sections with a value type open that activity before the slider sync and the
            // callback.
            if (section.hasValueType()) {
                this.launchActivity(section.getValueType());
            }

            section.syncSliderEnabled();
            this.onSettingChanged(section);
        }
    }

    public final void addDivider() {
        this.addDivider(null);
    }

    /**
     * Sections appear in the order they are added. The returned id is the id of the section's root
     * view.
     */
    public final int addSection(SettingsSection section) {
        this.sections.add(section);
        this.sectionsLayout.addView(section.getRootView());
        return section.getRootView().getId();
    }

    /**
     * A 1px high light-grey line across the full width. Its tag holds the given name, which is
     * null when added through addDivider().
     */
    public final View addDivider(String name) {
        View divider = new View(this);
        divider.setTag(name);
        divider.setBackgroundColor(Color.parseColor("#e0e0e0"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        sectionsLayout.addView(divider, params);
        return divider;
    }

    public final void addSpacer() {
        Space space = new Space(this);
        float scale = this.getResources().getDisplayMetrics().density;
        // The 24dp height is converted with the display density and truncated, for example 24 ×
        // 2.0 = 48px.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (24 * scale));
        sectionsLayout.addView(space, layoutParams);
    }

    /**
     * Gets called after a section has been selected.
     * @param s The selected section.
     */
    public abstract void onSettingChanged(SettingsSection s);

    /**
     * The factories only build a section and do not add it. Each differs only in the arguments and
     * row layout it passes to createSection, and the caller still has to call addSection.
     */
    public final SettingsSection createHeader(String title) {
        return this.createSection(title, null, null, null, null, false, 0, 0, R.layout.list_section_text);
    }

    private SettingsSection createRadioSection(String title, String selectedText, String... options) {
        return this.createSection(title, selectedText, options, null, null, false, 0, 0, R.layout.list_section_radio);
    }

    public final SettingsSection createLinkSection(String title, Class<?> valueType) {
        return this.createSection(title, null, null, valueType, null, false, 0, 0, R.layout.list_section_activity);
    }

    public final SettingsSection createRadioRow(String title, String selectedText, Class<?> valueType) {
        return this.createSection(title, selectedText, null, valueType, null, false, 0, 0, R.layout.list_section_activity_radio);
    }

    private SettingsSection createIconSection(String title, Drawable icon) {
        return this.createSection(title, null, null, null, icon, false, 0, 0, R.layout.list_section_icon);
    }

    private SettingsSection createIconActivitySection(String title, Drawable icon, Class<?> valueType) {
        return this.createSection(title, null, null, valueType, icon, false, 0, 0, R.layout.list_section_icon);
    }

    public final SettingsSection createCheckSection(String title, boolean isChecked) {
        return this.createSection(title, null, null, null, null, isChecked, 0, 0, R.layout.list_section_box);
    }

    public final SettingsSection createSliderSection(String title, Drawable icon, boolean isChecked, int progress) {
        return this.createSection(title, null, null, null, icon, isChecked, progress, 0, R.layout.list_section_slider);
    }

    public final SettingsSection createSliderRow(String title, Drawable icon, int def, int progress) {
        return this.createSection(title, null, null, null, icon, false, progress, def, R.layout.list_section_slider_resetable);
    }

    private SettingsSection createSection(String title, String selectedText, String[] options, Class<?> valueType,
                                         Drawable icon, boolean led, int progress, int def, int layout) {

        // The number passed is sections.size() + 1, which counts only sections already added. With
        // none added it is 1, and it stays 1 until addSection is called.
        SettingsSection section = new SettingsSection(this, this.sections.size() + 1, layout);
        section.setProvider(this);

        section.setValueType(valueType);
        section.setChecked(led);
        section.setSelectedText(selectedText);
        section.setOptions(options);
        section.setProgress(progress, def);
        section.setIcon(icon);
        section.setTitle(title);

        return section;
    }

    private int getNextSectionId() {
        return this.sections.size() + 1;
    }
}
