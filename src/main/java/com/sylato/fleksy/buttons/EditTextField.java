package com.sylato.fleksy.buttons;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field of the screens built in code.
 */
public class EditTextField extends EditText {
    public EditTextField(Context context) {
        super(context);
    }
}
