package com.sylato.fleksy.tutorial;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.EditText;

/**
 * The tutorial's field: the cursor always stays at the end of the text.
 */
@SuppressLint("ViewConstructor")
final class LockedSelectionEditText extends EditText {
    private final TutorialActivity activity;

    LockedSelectionEditText(TutorialActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        int end = length();
        if (selStart != end || selEnd != end) {
            setSelection(end);
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
