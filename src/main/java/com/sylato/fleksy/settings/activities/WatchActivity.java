/*
 * Shows a full-screen vertical layout with a single one-line EditText pinned to the bottom, giving
 * a plain text field to type into.
 */
package com.sylato.fleksy.settings.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

public class WatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity places the EditText at the lower edge of the screen.
        rootLayout.setGravity(Gravity.BOTTOM);

        EditText editText = new EditText(this);
        editText.setHint("Check it out!");
        editText.setSingleLine();
        editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootLayout.addView(editText);

        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
    }
}
