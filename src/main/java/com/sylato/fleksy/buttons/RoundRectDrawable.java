/*
 * Fills its bounds with an anti-aliased rounded rectangle drawn by one Paint, so alpha and color
 * filter changes apply to the whole shape. The corner radius is read from
 * KeyboardSettings.isCompact when the drawable is built: 8 in compact mode, 12 otherwise.
 */
package com.sylato.fleksy.buttons;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.sylato.fleksy.utils.KeyboardSettings;

public final class RoundRectDrawable extends Drawable {
	private final RectF bounds;
	private final int inset;
	private final float cornerRadius;
	private final Paint paint;

	public RoundRectDrawable() {
		inset = 0;
		cornerRadius = ((KeyboardSettings.isCompact) ? 8 : 12);
		bounds = new RectF();
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected final void onBoundsChange(Rect rect) {
		super.onBoundsChange(rect);
		// Bounds always start at the origin, not at rect.left and rect.top; with inset 0, a 100x40
		// rect gives 0,0 to 100,40.
		bounds.set(0 + inset, 0 + inset, rect.width() + inset, rect.height() + inset);
	}

	@Override
	public final void draw(Canvas canvas) {
		canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public final void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
}
