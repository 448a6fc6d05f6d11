/*
 * Shows a rounded tile; setTileColor tints a RoundRectDrawable and installs it as the view's
 * background.
 */
package com.sylato.fleksy.buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;

import com.sylato.fleksy.utils.KeyboardUtils;

public final class TileView extends View {
	public final void setScale(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}

	private RoundRectDrawable tileDrawable;
	private int tileColor;

	public TileView(Context context) {
		super(context);
		tileDrawable = new RoundRectDrawable();
		setFocusable(false);
		setFocusableInTouchMode(false);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@SuppressLint("NewApi")
    public final void setTileColor(int color) {
		tileColor = color;
		// SRC mode replaces the paint's color with tileColor, so the tile draws solid in that
		// color.
		tileDrawable.setColorFilter(tileColor, PorterDuff.Mode.SRC);
		// setBackground only exists from API 16, so older devices use setBackgroundDrawable.
		if (KeyboardUtils.isBelowApi(16)) {
			setBackgroundDrawable(null);
			setBackgroundDrawable(tileDrawable);
		} else {
			setBackground(null);
			setBackground(tileDrawable);
		}
	}
}
