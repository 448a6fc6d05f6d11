/*
 * Base for single-choice settings screens. The subclass provides a preference key, a default-value
 * resource and two parallel string arrays, one of stored values and one of display names. onCreate
 * adds one RadioButton per pair to radio_group and checks the button whose stored value equals the
 * saved preference. Each click writes the clicked button's value back under the same key.
 */
package com.sylato.fleksy.settings.activities.base;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.FleksyUtils;

public abstract class RadioSettingsActivity extends FeedbackBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int padding = this.getResources().getDimensionPixelSize(R.dimen.settings_padding);

        RadioGroup radioGroup = (RadioGroup) this.findViewById(R.id.radio_group);
        radioGroup.setPadding(padding, 0, padding, 0);
        radioGroup.setOrientation(RadioGroup.VERTICAL);

        String[] options;
        // When nothing is stored yet, the default-value resource is returned as the selection.
        String selected = this.preferences.getString(this.getString(this.getPreferenceKey()), this.getString(this.getDefaultValueResId()));

        int optionsResId = this.getOptionsResId();
        int optionNamesResId = this.getOptionNamesResId();

        options = this.getResources().getStringArray(optionsResId);
        String[] optionNames = this.getResources().getStringArray(optionNamesResId);

        // The loop stops at the shorter of the two arrays, so extra entries in either array get no
        // button.
        for (int i = 0; i < options.length && i < optionNames.length; i++) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(optionNames[i]);
            // The tag keeps the stored value, separate from the display name, and onClick reads it
            // back.
            radioButton.setTag(options[i]);
            radioButton.setTextAppearance(this, android.support.v7.appcompat.R.style.Base_TextAppearance_AppCompat_Medium);
            radioButton.setMinimumHeight((int) FleksyUtils.dpToPx(48));
            radioButton.setOnClickListener(this);

            RadioGroup.LayoutParams rdpar = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            rdpar.leftMargin = (int) FleksyUtils.dpToPx(16);
            rdpar.rightMargin = rdpar.leftMargin;
            radioGroup.addView(radioButton, rdpar);

            // RadioGroup assigns an id to a child added without one, so check() must come after
            // addView. If no option equals the saved value, no button is checked.
            if (selected.equals(options[i])) radioGroup.check(radioButton.getId());
        }
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_layout_radio;
    }

    protected abstract int getPreferenceKey();

    protected abstract int getDefaultValueResId();

    protected abstract int getOptionsResId();

    protected abstract int getOptionNamesResId();

    @Override
    public void onClick(View v) {
        // apply() writes the preference asynchronously. Only RadioButton clicks are saved, and the
        // tag's string is what is stored.
        if (v instanceof RadioButton) {
            this.preferences
                    .edit()
                    .putString(this.getString(this.getPreferenceKey()), v.getTag().toString())
                    .apply();
        }
    }
}
