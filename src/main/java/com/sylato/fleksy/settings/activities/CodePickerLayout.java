/*
 * Builds a centered horizontal row of four NumberPicker wheels and reads them back as one digit
 * string. DebugUnlockListener compares that string when its dialog button is clicked.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

final class CodePickerLayout extends LinearLayout {
    /**
     * Kept in the order the pickers were added, which is left to right, so index 0 gives the first
     * characters of getCode.
     */
    private List<NumberPicker> pickers;

    public CodePickerLayout(SettingsActivity settingsActivity, Context context) {
        super(context);
        this.setOrientation(HORIZONTAL);
        this.pickers = new ArrayList();
        for (int i = 0; i < 4; i++) {
            NumberPicker numberPicker = new NumberPicker(context);
            // The range is 0 to 10 inclusive, so a picker at 10 adds two characters and the string
            // can be longer than four.
            numberPicker.setMaxValue(10);
            numberPicker.setMinValue(0);
            this.pickers.add(numberPicker);
            this.addView(numberPicker);
        }
        this.setGravity(Gravity.CENTER);
    }

    /**
     * Appends each picker's current value in list order with no separator; for example, pickers at
     * 1, 2, 3, 4 give "1234".
     */
    public final String getCode() {
        StringBuilder stringBuilder = new StringBuilder();
        for (NumberPicker numberPicker : this.pickers) {
            stringBuilder.append(numberPicker.getValue());
        }
        return stringBuilder.toString();
    }
}
