/*
 * Builds one row of a language list: an auto-sizing title, then a layouts icon, a delete icon, a
 * radio button and a download icon, laid out horizontally. The radio button is not clickable.
 * updateChecked sets its checked state and isRowChecked reads it. That state, together with the
 * pack's layout count, decides whether the layouts icon is shown. Clicks on the layouts icon go to
 * LanguageRowClickListener, which opens layout or swipe settings on the LanguagesActivity.
 */
package com.sylato.fleksy.settings.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.sylato.fleksy.candy.pads.FontType;
import com.sylato.fleksy.candy.pads.ThemeManager;
import com.sylato.fleksy.candy.pads.TypefaceCache;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.language.LanguagePack;
import com.sylato.fleksy.ui.drawables.TextLabel;
import com.sylato.fleksy.ui.views.keyboard.AutoSizeTextView;
import com.sylato.fleksy.utils.AppUtils;

import java.util.List;

public final class LanguageRow extends LinearLayout {

    private AutoSizeTextView label;
    private ImageView layoutsIcon;
    private ImageView deleteIcon;
    private RadioButton radioButton;
    private ImageView downloadIcon;

    public LanguageRow(LanguagePack languagePack, LanguagesActivity languagesActivity) {
        super(languagesActivity.getApplicationContext());
        Context context = languagesActivity.getApplicationContext();

        // One gray tint shared by all three icon images.
        int color_gray = Color.rgb(98, 98, 98);

        radioButton = new RadioButton(context);
        // The radio button and the delete icon both carry the pack's language code as their tag.
        radioButton.setTag(languagePack.getLanguageCode());
        // Neither clickable nor focusable, so it takes no touches or focus itself; its checked
        // state changes only through updateChecked.
        radioButton.setClickable(false);
        radioButton.setFocusable(false);

        TextLabel downloadDrawable = createIcon(R.string.icon_lang_download);
        downloadIcon = new ImageView(context);
        downloadIcon.setImageDrawable(downloadDrawable);
        downloadIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        downloadIcon.setColorFilter(color_gray);
        Rect downloadRect = downloadDrawable.copyBounds();
        // Each icon view is sized to its TextLabel's bounds, which are copied before padding is
        // set.
        downloadIcon.setLayoutParams(new LayoutParams(downloadRect.width(), downloadRect.height()));
        // 10 dp of horizontal padding on each icon, and none vertically.
        AppUtils.setPaddingDp(downloadIcon, 10, 0, 10, 0);

        TextLabel layoutsDrawable = createIcon(R.string.icon_lang_layouts);
        Rect layoutsRect = layoutsDrawable.copyBounds();
        layoutsIcon = new ImageView(context);
        layoutsIcon.setImageDrawable(layoutsDrawable);
        layoutsIcon.setLayoutParams(new LayoutParams(layoutsRect.width(), layoutsRect.height()));
        layoutsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Starts INVISIBLE, but setupRowClick below immediately switches it to VISIBLE or GONE.
        layoutsIcon.setVisibility(View.INVISIBLE);
        layoutsIcon.setColorFilter(color_gray);
        AppUtils.setPaddingDp(layoutsIcon, 10, 0, 10, 0);

        TextLabel deleteDrawable = createIcon(R.string.icon_lang_delete);
        Rect deleteRect = deleteDrawable.copyBounds();
        deleteIcon = new ImageView(context);
        deleteIcon.setTag(languagePack.getLanguageCode());
        deleteIcon.setImageDrawable(deleteDrawable);
        deleteIcon.setLayoutParams(new LayoutParams(deleteRect.width(), deleteRect.height()));
        deleteIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteIcon.setVisibility(View.INVISIBLE);
        deleteIcon.setColorFilter(color_gray);
        AppUtils.setPaddingDp(deleteIcon, 10, 0, 10, 0);

        // Runs before the label exists; setupRowClick touches only layoutsIcon and radioButton,
        // which are ready by now. The radio is still unchecked here, so the layouts icon ends up
        // GONE.
        setupRowClick(languagesActivity, languagePack);

        label = new AutoSizeTextView(context);
        label.setTypeface(TypefaceCache.getInstance(context).getTypeface(FontType.FLEKSY));
        Resources resources = context.getResources();
        label.setTextColor(resources.getColor(R.color.flblack));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, and the 19 sp size is additionally multiplied by
        // scaleByDensity.
        label.setTextSize(2, AppUtils.scaleByDensity(19.0f));
        // Gravity 16 is Gravity.CENTER_VERTICAL.
        label.setGravity(16);
        setWeightSum(1.0f);
        // Width 0, height WRAP_CONTENT (-2) and weight 1 out of weightSum 1.0, so the label takes
        // all the width the fixed-size icons leave over.
        LayoutParams layoutParams = new LayoutParams(0, -2, 1.0f);
        addView(label, layoutParams);
        addView(layoutsIcon);
        addView(deleteIcon);
        addView(radioButton);
        addView(downloadIcon);
        setGravity(16);
        // Must come after the label is created, because setDownloadVisible(true) also sets the
        // label color.
        setDownloadVisible(true);
        AppUtils.setPaddingDp(this, 10, 5, 10, 5);
        setLabelText(languagePack.getDisplayTitle());
    }

    /**
     * Builds a black icon drawable from the theme's glyph for the given string resource, sized by
     * lang_icons_size and drawn in the settings icon typeface.
     */
    private TextLabel createIcon(int i) {
        return new TextLabel(Color.BLACK, ThemeManager.getInstance(getContext()).getThemeIcon(i),
                getResources().getDimension(R.dimen.lang_icons_size), TypefaceCache.getInstance(getContext()).getTypeface(FontType.ICONS_SETTINGS));
    }

    public final void setupRowClick(LanguagesActivity languagesActivity, LanguagePack languagePack) {
        layoutsIcon.setOnClickListener(new LanguageRowClickListener(this, languagePack, languagesActivity));
        // Shown only when the row is checked and the pack has more than one layout; otherwise it
        // is GONE and takes no space.
        layoutsIcon.setVisibility(radioButton.isChecked() && languagePack.getLayouts().layoutNames.size() > 1 ? View.VISIBLE : View.GONE);
    }

    public final void setRadioVisible(boolean visible) {
        radioButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setDeleteVisible(boolean visible) {
        deleteIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void updateChecked(boolean checked, LanguagePack languagePack) {
        radioButton.setChecked(checked);
        List<String> layouts = languagePack.getLayouts().layoutNames;
        // Unlike setupRowClick, this also shows the icon for a checked pack with an empty code.
        // Clicking it then opens the invert-swipes dialog.
        layoutsIcon.setVisibility(checked && (layouts.size() > 1 || languagePack.isEmptyCode()) ? View.VISIBLE : View.GONE);
    }

    public final boolean isRowChecked() {
        return radioButton.isChecked();
    }

    public final void setLabelText(String str) {
        label.setText(str);
    }

    public final void setDeleteClickListener(View.OnClickListener listener) {
        deleteIcon.setOnClickListener(listener);
    }

    /**
     * Showing the icon also resets the label color to flblack, overriding the gray from
     * disableLabel. Hiding uses INVISIBLE, so the icon keeps its space in the row.
     */
    public final void setDownloadVisible(boolean visible) {
        if (visible) {
            downloadIcon.setVisibility(View.VISIBLE);
            label.setTextColor(getContext().getResources().getColor(R.color.flblack));
        } else {
            downloadIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Grays out and disables the label; setDownloadVisible(true) later restores the color but not
     * the enabled state.
     */
    public final void disableLabel() {
        label.setEnabled(false);
        label.setTextColor(getContext().getResources().getColor(R.color.flgray_light));
    }
}
