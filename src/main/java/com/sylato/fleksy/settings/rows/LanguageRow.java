/*
 * Builds one horizontal row for a language pack: a title that takes the spare width, then icons
 * for keyboard layouts and delete, a radio button and a download icon. The radio is neither
 * clickable nor focusable, so its state is set only through setChecked. setChecked also stores the
 * pack and decides whether the layouts icon shows. Clicking the layouts icon opens a layout choice
 * dialog when the pack has more than one keyboard, or the invert swipes dialog for a right-to-left
 * pack. Both dialogs go through the owning LanguagesActivity and its shared preferences.
 */
package com.sylato.fleksy.settings.rows;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.LanguagesActivity;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.FleksyUtils;

import java.util.List;

/**
 * Represents a row for displaying a language. Can include radio button to
 * select, and trash button to delete. (non-activity)
 */
public final class LanguageRow extends LinearLayout {

    private TextView title;
    private RadioButton radio;
    private ImageView deleteIcon;
    private ImageView downloadIcon;
    private ImageView layoutsIcon;
    // The pack the row was last checked against; the layouts icon acts on its keyboard names.
    private LanguagePack pack;

    public LanguageRow(final LanguagePack item, final LanguagesActivity activity) {
        super(activity);
        pack = item;
        final int iconColor = Color.rgb(98, 98, 98);
        radio = new RadioButton(activity);
        // The radio and the delete icon are tagged with the language code, so a shared listener
        // can tell which language a view belongs to.
        radio.setTag(item.getLanguageCode());
        radio.setClickable(false);
        radio.setFocusable(false);

        downloadIcon = new ImageView(activity);
        final TextDrawable downloadTempDrawable = createIcon(R.string.icon_lang_download);
        // Each icon's view size comes from its text drawable's bounds, which follow the large
        // settings icon size.
        Rect bounds = downloadTempDrawable.copyBounds();
        downloadIcon.setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));
        downloadIcon.setImageDrawable(downloadTempDrawable);
        downloadIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        downloadIcon.setColorFilter(iconColor);
        FleksyUtils.setPaddingDp(downloadIcon, 10, 0, 10, 0);

        layoutsIcon = new ImageView(activity);
        final TextDrawable layoutIconDrawable = createIcon(R.string.icon_lang_layouts);
        bounds = layoutIconDrawable.copyBounds();
        layoutsIcon.setImageDrawable(layoutIconDrawable);
        layoutsIcon.setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));
        layoutsIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Starts INVISIBLE, but bindLayoutsAction below replaces this with GONE because a newly
        // created radio button is unchecked.
        layoutsIcon.setVisibility(View.INVISIBLE);
        layoutsIcon.setColorFilter(iconColor);
        FleksyUtils.setPaddingDp(layoutsIcon, 10, 0, 10, 0);

        deleteIcon = new ImageView(activity);
        final TextDrawable deleteIconDrawable = createIcon(R.string.icon_lang_delete);
        bounds = deleteIconDrawable.copyBounds();
        deleteIcon.setImageDrawable(deleteIconDrawable);
        deleteIcon.setLayoutParams(new LayoutParams(bounds.width(), bounds.height()));
        deleteIcon.setTag(item.getLanguageCode());
        deleteIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteIcon.setVisibility(View.INVISIBLE);
        deleteIcon.setColorFilter(iconColor);
        FleksyUtils.setPaddingDp(deleteIcon, 10, 0, 10, 0);

        bindLayoutsAction(activity, item);

        title = new TextView(activity);
        title.setTextColor(activity.getResources().getColor(R.color.flblack));
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.abc_text_size_medium_material));
        title.setGravity(Gravity.CENTER_VERTICAL);
        setLabel(item.getDisplayName());

        // Width 0 with weight 1 out of a weight sum of 1 gives the title all the width left after
        // the fixed-size icons.
        setWeightSum(1f);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(layoutsIcon);
        addView(deleteIcon);
        addView(radio);
        addView(downloadIcon);

        // Rows start with the download icon shown.
        setDownloadVisible(true);

        setGravity(Gravity.CENTER_VERTICAL);
    }

    private TextDrawable createIcon(final int iconResId) {
        return new TextDrawable(
                Color.BLACK,
                ThemeManager.getInstance(getContext()).getStringValue(iconResId),
                getResources().getDimension(R.dimen.settings_icon_size_large),
                FontManager.getInstance(getContext()).getTypeface(FontManager.FontType.ICONS_SETTINGS)
        );
    }

    private void bindLayoutsAction(final LanguagesActivity activity, final LanguagePack item) {
        layoutsIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Ignores clicks when the icon or one of its ancestors is not shown.
                if (!view.isShown())
                    return;

                // Reads the pack field rather than the constructor argument, so the pack last
                // passed to setChecked is used.
                final List<String> layouts = pack.getKeyboardNames().names;

                if (layouts.size() > 1) {
                    // The chosen layout is stored under the kb_layout string followed by the
                    // language code, and the current choice defaults to the pack's suffix. indexOf
                    // gives -1 when the stored value is not among the names.
                    final String keyboardNamesKey = getContext().getString(R.string.kb_layout) + pack.getLanguageCode();
                    final String keyboardNameValue = activity.getSharedPreferencesActivity().getString(keyboardNamesKey, pack.getKeyboardNames().suffix);
                    final String[] layoutsArray = layouts.toArray(new String[layouts.size()]);
                    final int selectedIndex = layouts.indexOf(keyboardNameValue);
                    activity.showSingleChoiceDialog(layoutsArray, selectedIndex, keyboardNamesKey, activity.getSharedPreferencesActivity().edit());
                } else if (pack.isRightToLeft()) {
                    final String invertSwipeKey = getContext().getString(R.string.invertSwipes_key);
                    // Invert swipes defaults to true when it has never been set.
                    boolean invertSwipe = activity.getSharedPreferencesActivity().getBoolean(invertSwipeKey, true);
                    activity.showInvertSwipesDialog(invertSwipe, activity.getSharedPreferencesActivity().edit());
                }
            }
        });

        layoutsIcon.setVisibility(radio.isChecked() && item.getKeyboardNames().names.size() > 1 ? View.VISIBLE : View.GONE);
    }

    public final void setRadioVisible(final boolean visible) {
        radio.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setDeleteVisible(final boolean visible) {
        deleteIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setChecked(final boolean checked, final LanguagePack languagePack) {
        radio.setChecked(checked);
        pack = languagePack;
        final List<String> layouts = languagePack.getKeyboardNames().names;
        // The icon shows only on the checked row, and only when it has an action: more than one
        // layout or a right-to-left pack. A checked single-layout left-to-right pack hides it.
        layoutsIcon.setVisibility((checked && (layouts.size() > 1 || languagePack.isRightToLeft())) ? View.VISIBLE : View.GONE);
    }

    public final boolean isChecked() {
        return radio.isChecked();
    }

    public final void setLabel(String text) {
        title.setText(text);
    }

    private void setRadioClickListener(OnClickListener listener) {
        radio.setOnClickListener(listener);
    }

    public final void setDeleteClickListener(OnClickListener l) {
        deleteIcon.setOnClickListener(l);
    }

    public final void setDownloadVisible(final boolean visible) {
        if (visible) {
            downloadIcon.setVisibility(VISIBLE);
            // Showing the download icon also resets the title to black, undoing grayOut's colour
            // but not its disabled state.
            title.setTextColor(getContext().getResources().getColor(R.color.flblack));
        } else {
            // INVISIBLE keeps the icon's space, so the row's other views do not shift.
            downloadIcon.setVisibility(INVISIBLE);
        }
    }

    public final void grayOut() {
        title.setEnabled(false);
        title.setTextColor(getContext().getResources().getColor(R.color.flgray_light));
    }
}
