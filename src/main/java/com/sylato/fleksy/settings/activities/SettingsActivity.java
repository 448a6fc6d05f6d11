/*
 * Builds the main keyboard settings screen: links to the sound and advanced screens, a typing
 * section of checkbox rows and a font row, a learning section and a version header. Checkbox rows
 * are tagged with their preference key, so onSettingChanged can write the new value back under
 * that key. The font row's index is kept so onResume can refresh it. Taps on the version row and
 * then on the learning header are counted, and the right sequence opens a PIN dialog that switches
 * the debug settings on or off.
 */
package com.sylato.fleksy.settings.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.base.SectionListActivity;
import com.sylato.fleksy.settings.activities.radio.RadioFontChangeActivity;
import com.sylato.fleksy.settings.languages.DialogUtils;
import com.sylato.fleksy.settings.options.SettingsSection;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SectionListActivity {

	/**
	 * Index of the font row from addSection; it stays -1 until onCreate runs, which is before
	 * onResume uses it.
	 */
	private int fontPrefIndex = -1;

	@Override
	protected final boolean hasToolbar() {
		return true;
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.activity_sections_layout;
	}
	
	/**
	 * Shows a dialog with the four-picker pad; a correct PIN switches the debug preference, and
	 * any other PIN only shows a toast.
	 */
	private	void	markDialogShown(){
        AlertDialog.Builder comment = DialogUtils.createIconDialog("Entering debug settings!", R.mipmap.fleksy_icon, this);

        // Final so the click listener can read the picked digits when the button is pressed.
        final	DebugPinPad	pinPad = new DebugPinPad(this);

        comment.setView(pinPad);
        comment.setPositiveButton("Enter", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Context context = pinPad.getContext();

                String pin = "6605";

                // Compares the digits joined by getPin with the fixed four-character string.
                if ( pinPad.getPin().equals(pin) ){
					// Reads the current flag and stores its negation, so each correct entry
					// switches between locked and unlocked.
					boolean	showDebug = preferences.getBoolean(context.getString(R.string.showDebugFrag_key), false);
					preferences.edit().putBoolean(
					getString(R.string.showDebugFrag_key), !showDebug).commit();

					// The message is based on the value before the switch: a flag that was false
					// ends up unlocked.
					String	msg = "Unlocked debug settings!";
					if ( showDebug )
						msg = "Locked debug settings!";

					Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else{
                    Toast.makeText(context, "Better luck next time!",
                            Toast.LENGTH_SHORT).show();
                }

                // The dialog is dismissed whether the PIN matched or not.
                dialog.dismiss();
            }
        });

		DialogUtils.showDialog(this, comment);
	}

	/**
	 * Counts taps on the row whose title contains the version name; only the value 7 matters for
	 * the dialog.
	 */
	private int tapCount = 0;
	/**
	 * Counts taps on the learning header; the dialog opens on the third tap, but only while
	 * tapCount is exactly 7.
	 */
	private int debugTapCount = 0;
	@Override
	public final void onSettingChanged(SettingsSection section) {
		// Checkbox rows are saved as soon as they change; commit writes synchronously.
		if (section.hasCheckBox()) {
			// The key comes from the tag that onCreate set on each check row.
			final String key = section.getRootView().getTag().toString();
			preferences.edit().putBoolean(key, section.isChecked()).commit();

			// A row whose title contains the import-contacts text also makes the word store update
			// its dictionary.
			if(section.getTitle().contains(getString(R.string.importContacts)))
				WordStore.getInstance(section.getContext()).updateDictionary();

            // Only the autocorrect toggle is reported to analytics, with its new state.
            if(key.equals(getString(R.string.autocorrect_key)))
                EventTracker.getInstance(this).trackAutoCorrectToggle(section.isChecked());

		} else if (section.getTitle().contains(DeviceUtils.getVersionName(this))) {
			// The counter keeps growing after 7, so an eighth tap means the dialog can no longer
			// open until a reset.
			tapCount ++;
			// The smiley toast shows only on the seventh tap, not on the taps after it.
			if (tapCount == 7) {
				FleksyUtils.showToast(":D", this);
			}
        } else if(section.getTitle().contains(getString(R.string.subLearning))){
            debugTapCount++;

            // Example: seven version taps and then three learning taps open the dialog and reset
            // both counters.
            if(tapCount == 7 && debugTapCount == 3) {

                markDialogShown();

                tapCount = 0;
                debugTapCount = 0;

            }
            else if ( debugTapCount > 3 ){
                // A fourth learning tap without the dialog resets both counters, so the sequence
                // has to start again from the version row.
                tapCount = 0;
                debugTapCount = 0;
            }
		}
	}

	@Override
	public final boolean isLoaded() {
		// Reports the screen as loaded only when showSetupDialogIfNeeded returns false.
		markDialogDismissed();
		return !showSetupDialogIfNeeded();
	}

	/**
	 * A row of four NumberPickers whose values make up the PIN.
	 */
	final class DebugPinPad extends LinearLayout{
        List<NumberPicker>  pickers;

        public  DebugPinPad(Context context){
            super(context);

            setOrientation(HORIZONTAL);

            pickers = new ArrayList<NumberPicker>();

            // Adds the pickers in order, left to right, so getPin reads their values in display
            // order.
            for ( int i = 0; i < 4; ++i ){
                NumberPicker    picker = new NumberPicker(context);
                picker.setMaxValue(10);
                picker.setMinValue(0);
                pickers.add(picker);
                addView(picker);
            }

            setGravity(Gravity.CENTER);
        }

        /**
         * Joins each picker's current value in order; for example, pickers at 1, 2, 3 and 4 give
         * "1234".
         */
        public  String  getPin(){
            StringBuilder   pin = new StringBuilder();

            for ( NumberPicker current : pickers )
                pin.append(current.getValue());

            return pin.toString();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Passes the stored row index with the font key, its default and its two arrays to the
		// base class, so the font row is updated when the user returns from the font screen.
		refreshValueSections(new int[][] {
			{	fontPrefIndex, R.string.keyboardFont_key,
			R.string.keyboardFont_default, R.array.keyboardFont_vals,
			R.array.keyboardFont_settings	},
		});
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// The order of the addSection calls sets the row order on screen.
		addSection(createLinkSection(getString(R.string.soundAndVibration),
				SoundVibrationActivity.class));
		addSection(createLinkSection(getString(R.string.advanced),
				AdvancedActivity.class));
		{
			addSpacer();

			addSection(createHeader(getString(R.string.subTyping)));
			{
				// Each check row uses its preference key both to read its saved value and as its
				// tag, which onSettingChanged turns back into that key.
				String autocorrectKey = getString(R.string.autocorrect_key);
				addSection(createCheckSection(getString(R.string.autoCorrectErrors), readBoolean(autocorrectKey, true))
                        .setTag(autocorrectKey));
				addDivider();

                String autocorrectPunctKey = getString(R.string.autocorrectPunct_key);
                addSection(createCheckSection(getString(R.string.autoCorrectPunct), readBoolean(autocorrectPunctKey, false))
                        .setTag(autocorrectPunctKey));
                addDivider();

                String showCandiesKey = getString(R.string.showCandies_key);
                addSection(createCheckSection(getString(R.string.showCandies), readBoolean(showCandiesKey, true))
                        .setTag(showCandiesKey));
                addDivider();

				String autoCaseBox = getString(R.string.autoCaseBox_key);
				addSection(createCheckSection(getString(R.string.caseSensitiveLayout), readBoolean(autoCaseBox, false))
						.setTag(autoCaseBox));
				addDivider();

                String autoCapsBox = getString(R.string.autoCapsBox_key);
                addSection(createCheckSection(getString(R.string.autoCaps), readBoolean(autoCapsBox, true))
                        .setTag(autoCapsBox));
				addDivider();

                String smartPunctKey = getString(R.string.smartPunct_key);
                addSection(createCheckSection(getString(R.string.smartSpacing), readBoolean(smartPunctKey, true))
                        .setTag(smartPunctKey));
				addDivider();

                String doubleTapKey = getString(R.string.doubleSpaceTapAddsPunct_key);
                addSection(createCheckSection(getString(R.string.doubleTapSpacing), readBoolean(doubleTapKey, true))
                        .setTag(doubleTapKey));
				addDivider();

				// Keeps the index that addSection returns, for refreshValueSections in onResume.
				fontPrefIndex = addSection(createRadioRow(
						getString(R.string.keyboardFont),
						readString(getString(R.string.keyboardFont_key),
								getString(R.string.keyboardFont_default)),
						RadioFontChangeActivity.class));
				addSpacer();
			}

			// The tap counter in onSettingChanged looks for a title containing this header text.
			addSection(createHeader(getString(R.string.subLearning)));
			{
				String autoLearnKey = getString(R.string.auto_learn_key);
				addSection(createCheckSection(getString(R.string.autoLearnWords), readBoolean(autoLearnKey, true))
						.setTag(autoLearnKey));
				addSpacer();
			}

			// This header's title is checked for the version name in onSettingChanged.
			addSection(createHeader(getFleksyVersion()));
		}
	}

	/**
	 * Small helpers that read a value from the preferences, or its default when nothing is stored.
	 */
	private boolean	readBoolean( String key, boolean defValue ){
		return(preferences.getBoolean(key, defValue));
	}

	private String	readString( String key, String defValue ){
		return(preferences.getString(key, defValue));
	}
}
