/*
 * Edits one hotkey. The screen shows the hotkey's icon, an input for the text it types, and a grid
 * of icons to pick from, where the first cell previews the typed text. Extras under DEF_KEY,
 * FONT_KEY, ICON_KEY and TEXT_KEY set up the state in onCreate, or refresh it in onNewIntent when
 * the activity is reused. Tapping a grid cell copies its label into the icon view and sets whether
 * the icon font is used. Typing updates the preview cell, and the icon follows it while the two
 * still match. The result is written through HotkeyManager in onPause, so leaving the screen saves
 * it.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.FeedbackBaseActivity;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.settings.HotkeyManager;

import java.util.ArrayList;
import java.util.Arrays;

public class HotKeyEditActivity extends FeedbackBaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Extra keys; HotKeysActivity writes the same literal strings when it launches this screen.
     */
    private static String
            defaultKeyName = "DEF_KEY",
            fontKeyName = "FONT_KEY",
            iconKeyName = "ICON_KEY",
            textKeyName = "TEXT_KEY";

    private int hotkeyIndex;
    /**
     * Id of the hotkey being edited; it is also passed to HotkeyManager.indexLabel for the
     * fallback label shown when the text is blank.
     */
    private int defaultKey;
    /**
     * Grid labels from the flicon_strings array, with the text preview inserted at index 0 in
     * onCreate.
     */
    private ArrayList<String> keyLabels;
    private TextView iconView;
    private EditText textInput;
    /**
     * Grid cell 0, looked up by id at the end of populateIcons; it is null until then, so
     * onNewIntent and afterTextChanged need onCreate to have finished.
     */
    private TextView previewView;
    /**
     * Whether the saved icon uses the icon typeface; set from FONT_KEY, then from the tag of the
     * last tapped cell.
     */
    private boolean fontEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyLabels = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.flicon_strings)));
        View viewMain = getLayoutInflater().inflate(R.layout.layout_hotkey_edit, (ViewGroup) findViewById(R.id.frame_container));
        ((TextView) viewMain.findViewById(R.id.hotkey_spacing)).setTextSize(FleksyUtils.dpToPx(13));

        // Expects extras holding all four keys with non-null icon and text strings; the isEmpty()
        // and length() calls below would throw on null.
        defaultKey = getIntent().getExtras().getInt(defaultKeyName);
        String iconString = getIntent().getExtras().getString(iconKeyName);
        String textString = getIntent().getExtras().getString(textKeyName);

        iconView = (TextView) viewMain.findViewById(R.id.hotkey_icon);
        iconView.setTypeface(getIntent().getExtras().getBoolean(fontKeyName) ?
                FontManager.getInstance(this).getTypeface(FontManager.FontType.ICONS_KEYBOARD) : null);
        fontEnabled = getIntent().getExtras().getBoolean(fontKeyName);
        iconView.setTextSize(FleksyUtils.dpToPx(13));
        iconView.setTextColor(getResources().getColor(R.color.settings_accent));
        iconView.setGravity(Gravity.CENTER);
        // An empty stored icon falls back to the index label for this hotkey.
        iconView.setText(iconString.isEmpty() ? HotkeyManager.indexLabel(defaultKey) : iconString);

        textInput = (EditText) viewMain.findViewById(R.id.hotkey_text);
        textInput.requestFocus();
        textInput.setText(textString);
        // Puts the cursor after the existing text.
        textInput.setSelection(textString.length());
        // The watcher is added only after setText, so filling the field does not call
        // afterTextChanged, which reads previewView before populateIcons has created it.
        textInput.addTextChangedListener(this);

        String previewString = textString.trim();
        // The preview is the first two characters of the trimmed text, e.g. "hello" gives "he" and
        // " a " gives "a"; blank text gives the index label.
        keyLabels.add(0, previewString.isEmpty() ? HotkeyManager.indexLabel(defaultKey) :
                previewString.length() > 1 ? previewString.substring(0, 2) :
                Character.toString(previewString.charAt(0))); // The first entry previews the hotkey's text
        // Must run after the preview label is inserted, because cell 0 of the grid becomes
        // previewView.
        populateIcons((RelativeLayout) viewMain.findViewById(R.id.hotkey_icons));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses the views and grid built in onCreate, so the preview cell is updated in place
        // instead of being added to keyLabels again.
        defaultKey = intent.getExtras().getInt(defaultKeyName);
        String iconString = intent.getExtras().getString(iconKeyName);
        String textString = intent.getExtras().getString(textKeyName);

        iconView.setTypeface(intent.getExtras().getBoolean(fontKeyName) ?
                FontManager.getInstance(this).getTypeface(FontManager.FontType.ICONS_KEYBOARD) : null);
        fontEnabled = intent.getExtras().getBoolean(fontKeyName);
        iconView.setText(iconString.isEmpty() ? HotkeyManager.indexLabel(defaultKey) : iconString);

        textInput.requestFocus();
        // The watcher is registered by now, so this setText also runs afterTextChanged before the
        // explicit preview update below.
        textInput.setText(textString);
        textInput.setSelection(textString.length());

        String previewString = textString.trim();
        previewView.setText(previewString.isEmpty() ? HotkeyManager.indexLabel(defaultKey) :
                previewString.length() > 1 ? previewString.substring(0, 2) :
                Character.toString(previewString.charAt(0)));

        super.onNewIntent(intent);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_layout;
    }

    @Override
    protected final boolean hasToolbar() {
        return true;
    }

    private void populateIcons(RelativeLayout iconParent) {
        // Each cell is a square, one fifth of the usable width; e.g. a 1080 px screen with 40 px
        // of padding in total gives 1040 / 5 = 208 px per side.
        int screenWidth = DeviceUtils.getScreenWidth(this) - (iconParent.getPaddingLeft() + iconParent.getPaddingRight());
        int itemsPerRow = 5; // Number of items displayed per row
        int fullWidth = screenWidth / itemsPerRow;
        // 0 means "no neighbour": ids start at keyLabels.size(), which is at least 1, so no button
        // gets id 0.
        int prevID = 0, clmnID = 0; // ID of previous column and row respectively

        int[] effect = {android.R.attr.selectableItemBackground};
        TypedArray array = getTheme().obtainStyledAttributes(effect);

        for (int i = 0; i < keyLabels.size(); i++) {
            // At the start of each row, the last button of the previous row becomes the BELOW
            // anchor and the left anchor resets; e.g. at i = 5, cells 5 to 9 are placed under cell
            // 4.
            if ((i % itemsPerRow == 0) && (i > 0)) { // Create new row every itemsPerRow times
                clmnID = prevID;
                prevID = 0;
            }
            String iconString = keyLabels.get(i);

            // Create the button
            TextView button = new TextView(this);
            button.setText(iconString);
            // onClick reads this tag as a boolean.
            button.setTag(i == 0); // Tag the first hotkey to toggle off font, all others to on
            // Ids of size + i let cell i be found again; cell 0 gets id size, which the
            // previewView lookup below relies on.
            button.setId(keyLabels.size() + i);
            button.setTextSize(FleksyUtils.dpToPx(13));
            button.setBackgroundDrawable(array.getDrawable(0));
            button.setTextColor(getResources().getColor(R.color.settings_accent));
            // Cell 0 shows typed text, so it keeps the default typeface; the others show icon
            // glyphs.
            button.setTypeface(FontManager.getInstance(this).getTypeface(i == 0 ?
                    null : FontManager.FontType.ICONS_KEYBOARD));
            button.setGravity(Gravity.CENTER);
            button.setOnClickListener(this);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(fullWidth, fullWidth);
            if (clmnID != 0) {
                buttonParams.addRule(RelativeLayout.BELOW, clmnID);
            }
            if (prevID != 0) {
                buttonParams.addRule(RelativeLayout.RIGHT_OF, prevID);
            } else {
                buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            iconParent.addView(button, buttonParams);
            prevID = button.getId();
        }
        previewView = (TextView) iconParent.findViewById(keyLabels.size()); // Get the button used for previewing the hotkey
        // Recycled only after the loop, because every button takes its background drawable from
        // it.
        array.recycle();
    }

    @Override
    public void onClick(View view) {
        // The tag is true only for the preview cell; picking it stores a plain-text label with the
        // icon font off.
        boolean disableFont = (boolean) view.getTag();
        iconView.setTypeface(disableFont ? null : FontManager.getInstance(this).getTypeface(FontManager.FontType.ICONS_KEYBOARD));
        fontEnabled = !disableFont;
        iconView.setText(((TextView) view).getText().toString()); // Set the icon to represent the hotkey
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String textString = textInput.getText().toString().trim(); // Remove spaces for checking
        // Compared before the preview changes, so an icon that mirrored the old preview keeps
        // mirroring it, while an icon picked from the grid is left alone.
        boolean syncIcon = iconView.getText().equals(previewView.getText()); // Icon still matches the preview
        previewView.setText(textString.isEmpty() ? HotkeyManager.indexLabel(defaultKey) : // Set the preview button to match
                textString.length() > 1 ?
                        // Take the first two characters
                        textString.substring(0, 2) :
                        Character.toString(textString.charAt(0)));
        if (syncIcon) {
            iconView.setText(previewView.getText()); // Keep the icon in sync with the preview
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This runs each time the screen is left, so every pause saves the current state; the text
        // is stored untrimmed.
        String iconString = iconView.getText().toString();
        String textString = textInput.getText().toString();
        // Only save complete hotkeys
        if (iconString.isEmpty() || textString.isEmpty()) {
            return;
        }
        HotkeyManager.Hotkey hotkey = new HotkeyManager.Hotkey(
                defaultKey,
                fontEnabled,
                iconString,
                textString);
        HotkeyManager.getInstance(this).saveHotkey(hotkey);
    }
}
