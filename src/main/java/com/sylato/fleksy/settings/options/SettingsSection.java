/*
 * Inflates one settings row from a layout and binds whichever optional widgets that layout
 * contains: icon, check box, slider with reset button, selection label, and radio group. Each
 * widget's presence decides which setters and click paths have any effect. The root view's id is
 * set to the section type, and that id is the key handed to the provider's getSection after each
 * accepted click or slider release. Input is ignored until the provider reports it is loaded, so
 * setProvider must be called before the row can be clicked.
 */
package com.sylato.fleksy.settings.options;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.list.SectionProvider;

/**
 * The layout is inflated with no parent, which is the case the suppressed lint check warns about.
 */
@SuppressLint({"InflateParams"})
public final class SettingsSection implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SectionProvider provider;
    private int value;
    private Class<?> valueType;
    private View rootView;
    private View container;
    private TextView titleText;
    private ImageView iconView;
    private CheckBox checkBox;
    private SeekBar slider;
    private TextView selectText;
    private RadioGroup radioGroup;
    private Button resetButton;
    // Value the reset button restores; it stays 50 until setProgress supplies another.
    private int defaultProgress = 50;
    // Set when a slider drag ends while loaded, and cleared by syncSliderEnabled.
    private boolean sliderTouched;
    private final int iconColor = Color.rgb(98, 98, 98);

    public SettingsSection(Context context, int sectionType, int sectionLayout) {
        // The minimum height depends on the widgets found: the base section offset, the max offset
        // if there is a slider, and the total offset if there is a slider and a reset button. It
        // is applied to the root view and, in radio layouts, to the container.
        float viewHeightOffset = context.getResources().getDimension(R.dimen.settings_offset_section);
        this.rootView = LayoutInflater.from(context).inflate(sectionLayout, null);
        this.titleText = (TextView) this.rootView.findViewById(R.id.section_text);
        View sectionIcon = this.rootView.findViewById(R.id.section_icon);
        if (sectionIcon != null) {
            this.iconView = (ImageView) sectionIcon;
        }
        View checkBoxSectionRoot = this.rootView.findViewById(R.id.section_box);
        if (checkBoxSectionRoot != null) {
            this.checkBox = (CheckBox) checkBoxSectionRoot;
        }
        View sectionSlider = this.rootView.findViewById(R.id.section_slider);
        if (sectionSlider != null) {
            this.slider = (SeekBar) sectionSlider;
            viewHeightOffset = context.getResources().getDimension(R.dimen.settings_offset_max);
            this.slider.setOnSeekBarChangeListener(this);
            // The reset button is looked up only when a slider exists, so a reset button without a
            // slider is never bound.
            sectionSlider = this.rootView.findViewById(R.id.section_reset);
            if (sectionSlider != null) {
                this.resetButton = (Button) sectionSlider;
                viewHeightOffset = context.getResources().getDimension(R.dimen.settings_offset_total);
            }
        }
        // The same local variable is reused for the remaining lookups.
        sectionSlider = this.rootView.findViewById(R.id.section_select);
        if (sectionSlider != null) {
            this.selectText = (TextView) sectionSlider;
        }
        sectionSlider = this.rootView.findViewById(R.id.section_radio_group);
        if (sectionSlider != null) {
            this.radioGroup = (RadioGroup) sectionSlider;
            this.container = this.rootView.findViewById(R.id.section_container);
            if (this.container != null) {
                this.container.setMinimumHeight((int) viewHeightOffset);
            }
        }
        this.rootView.setMinimumHeight((int) viewHeightOffset);
        this.rootView.setOnClickListener(this);
        // The id becomes the section type passed to the provider. The tag points back to this
        // section unless setTag replaces it.
        this.rootView.setId(sectionType);
        this.rootView.setTag(this);
    }

    public final void setProvider(SectionProvider provider) {
        this.provider = provider;
    }

    public final SettingsSection setVisible(boolean visible) {
        // 0 is VISIBLE and 8 is GONE.
        this.rootView.setVisibility(visible ? 0 : 8);
        return this;
    }

    public final Context getContext() {
        return this.rootView.getContext();
    }

    public final String getTitle() {
        // The layout must contain section_text, because the title view is used without a null
        // check.
        return this.titleText.getText().toString();
    }

    public final void setTitle(String s) {
        this.titleText.setText(s);
    }

    public final View getRootView() {
        return this.rootView;
    }

    public final boolean hasValueType() {
        return this.valueType != null;
    }

    public final boolean hasCheckBox() {
        return this.checkBox != null;
    }

    // Requires a check box; call hasCheckBox first.
    public final boolean isChecked() {
        return this.checkBox.isChecked();
    }

    public final boolean hasSlider() {
        return this.slider != null;
    }

    // Requires a slider; call hasSlider first.
    public final int getProgress() {
        return this.slider.getProgress();
    }

    public final Class<?> getValueType() {
        return this.valueType;
    }

    public final void setValueType(Class<?> note) {
        this.valueType = note;
    }

    // Replaces the tag that otherwise points back to this section.
    public final SettingsSection setTag(Object note) {
        this.rootView.setTag(note);
        return this;
    }

    private String getSelectedText() {
        return this.selectText.getText().toString();
    }

    public final void setSelectedText(String s) {
        if (this.selectText != null) {
            this.selectText.setText(s);
        }
    }

    private boolean hasRadioGroup() {
        return this.radioGroup != null;
    }

    // Appends one radio button per option; buttons already present are not removed. The option
    // equal to the current selection text gets the id rootId * 94010 (for root id 3, that is
    // 282030) and is checked. This path needs a selection label whenever a radio group exists.
    public final void setOptions(String[] options) {
        int checkedId = 0;
        if (this.radioGroup != null && options != null) {
            int length = options.length;
            int i = 0;
            while (i < length) {
                String option = options[i];
                RadioButton radioButton = new RadioButton(this.rootView.getContext());
                if (this.selectText.getText().equals(option)) {
                    radioButton.setId(this.rootView.getId() * 94010);
                    checkedId = radioButton.getId();
                }
                radioButton.setText(option);
                radioButton.setOnClickListener(this);
                this.radioGroup.addView(radioButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                i++;
            }
            this.radioGroup.check(checkedId);
        }
    }

    // Only takes effect when a slider exists. The reset button's click listener is attached only
    // here, so reset works only after this call.
    public final void setProgress(int progress, int defaultProgress) {
        if (this.slider != null) {
            this.slider.setProgress(progress);
            this.defaultProgress = defaultProgress;
            if (this.resetButton != null) {
                this.resetButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Before loading finishes, clicks change nothing and the provider is not notified.
        if (this.provider.isLoaded()) {
            // A reset click restores the default progress. A row click in a radio layout toggles
            // the group's visibility, and a radio button click copies its text into the selection
            // label. The provider is notified in every case.
            if (this.resetButton != null && v.equals(this.resetButton)) {
                this.slider.setProgress(this.defaultProgress);
            } else if (this.radioGroup != null && v.equals(this.rootView)) {
                // isShown is also false when an ancestor is hidden, so in that case the group is
                // made visible.
                this.radioGroup.setVisibility(this.radioGroup.isShown() ? View.GONE : View.VISIBLE);
            } else if (v instanceof RadioButton) {
                this.selectText.setText(((RadioButton) v).getText());
            }
            // The returned section is not used; the call only reports this section's id to the
            // provider.
            this.provider.getSection(this.rootView.getId());
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        if (this.provider.isLoaded()) {
            // Marks that a drag just ended, so the next syncSliderEnabled does not toggle the
            // check box.
            this.sliderTouched = true;
            this.provider.getSection(this.rootView.getId());
        }
    }

    // Without a check box nothing changes; otherwise the slider's enabled state follows the new
    // checked value.
    public final void setChecked(boolean checked) {
        if (this.checkBox != null) {
            this.checkBox.setChecked(checked);
            if (this.slider != null) {
                this.slider.setEnabled(checked);
            }
        }
    }

    // Toggles the check box through performClick unless a slider drag just ended. It then clears
    // the drag flag and sets the slider enabled to match the box. For example, with sliderTouched
    // true the box keeps its state and only the flag is cleared.
    public final void syncSliderEnabled() {
        if (this.checkBox != null) {
            // A click that ended a slider drag must not toggle the check box.
            if (!this.sliderTouched) {
                this.checkBox.performClick();
            }
            this.sliderTouched = false;
            if (this.slider != null) {
                this.slider.setEnabled(this.checkBox.isChecked());
            }
        }
    }

    public final void setIcon(Drawable drawable) {
        // A null drawable or a layout without an icon leaves the icon as it was. A new drawable is
        // tinted with the fixed gray each time.
        if (drawable != null && this.iconView != null) {
            this.iconView.setImageDrawable(drawable);
            this.iconView.setColorFilter(this.iconColor);
        }
    }
}
