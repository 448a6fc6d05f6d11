package com.sylato.fleksy.keyboard;

import android.content.Context;
import android.widget.RelativeLayout;

import com.sylato.fleksy.ui.views.colors.KeyboardLayout;

/**
 * Returning false lets an alpha fade draw each child directly. This is correct only while the
 * children never overlap.
 */
final class NonOverlappingLayout extends RelativeLayout {
	final KeyboardLayout owner;

	NonOverlappingLayout(KeyboardLayout layout, Context context) {
		super(context);
		owner = layout;
	}

	/**
	 * Reports that the children do not overlap, so alpha changes need no
	 * offscreen buffer.
	 */
	@Override
	public final boolean hasOverlappingRendering() {
		return false;
	}
}
