/*
 * Handles a dialog button click by checking the code entered in a CodePickerLayout against a fixed
 * string. A match flips the stored debug-fragment boolean in the activity's preferences and shows
 * the new state in a toast. Any other code shows a failure toast, and the dialog is dismissed in
 * both cases.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sylato.fleksy.kb.R;

final class DebugUnlockListener implements DialogInterface.OnClickListener {
    private SettingsActivity activity;
    private CodePickerLayout codePickerLayout;

    DebugUnlockListener(SettingsActivity settingsActivity, CodePickerLayout codePickerLayout) {
        this.activity = settingsActivity;
        this.codePickerLayout = codePickerLayout;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context = this.codePickerLayout.getContext();
        if (this.codePickerLayout.getCode().equals("6605")) {
            // A missing key reads as false, so the first correct entry stores true and says
            // unlocked, and the next correct entry stores false.
            boolean z = this.activity.preferences.getBoolean(context.getString(R.string.showDebugFrag_key), false);
            // commit writes synchronously, so the flipped value is saved before the toast shows.
            this.activity.preferences.edit().putBoolean(this.activity.getString(R.string.showDebugFrag_key), !z).commit();
            Toast.makeText(context, !z ? "Unlocked debug settings!" : "Locked debug settings!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "Better luck next time!", Toast.LENGTH_SHORT).show();
        }
        dialogInterface.dismiss();
    }
}
