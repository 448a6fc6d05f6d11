package com.sylato.fleksy.buttons;

import android.content.Context;
import android.graphics.Paint;
import android.widget.TextView;

/**
 * TextView with subpixel text positioning and no extra font padding.
 */
public class SubpixelTextView extends TextView {
	public SubpixelTextView(Context context) {
		super(context);
		// Specifies subpixel text
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		// Without font padding, the view's height fits the glyphs more tightly.
		setIncludeFontPadding(false);
	}

}
