/*
 * Rounded button view that paints a drop shadow and a fill behind its text on every draw, with
 * colors that follow the enabled state.
 */
package com.sylato.fleksy.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.RoundRectDrawable;
import com.sylato.fleksy.utils.FleksyUtils;

/**
 * TextView subclass that draws its own rounded launcher button background
 * and drop shadow, so no separate background drawable is needed.
 */
public class LauncherButton extends TextView {

    private final RoundRectDrawable fillShape = new RoundRectDrawable();
    private final RoundRectDrawable shadowShape = new RoundRectDrawable();

    public LauncherButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void setEnabled(boolean isEnabled) {
    	// Text is white when enabled and gray when disabled, matching the fill color chosen in
    	// onDraw.
    	super.setEnabled(isEnabled);
    	setTextColor(ThemeManager.getInstance(getContext())
    			.getColor(isEnabled ? R.color.flwhite_true : R.color.flgray));
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	// The shadow vanishes whenever the view is even slightly translucent. Otherwise it is dark
    	// gray at alpha 38 of 255, about 15% opacity.
    	shadowShape.setColor(getAlpha() < 1.f ? Color.TRANSPARENT : Color.argb(38, 25, 25, 25));
        shadowShape.draw(canvas);

    	fillShape.setColor(ThemeManager.getInstance(getContext())
    			.getColor(isEnabled() ? R.color.flblue : R.color.flgrey));
        // Drawn after the shadow and before super.onDraw, so the text sits on top of the fill.
        fillShape.draw(canvas);
        
        super.onDraw(canvas);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// The fill is inset by half of each padding. For example, a 200 by 80 view with 20-pixel
    	// padding gets a fill from (10,10) to (190,70).
    	fillShape.setBounds(getPaddingLeft() / 2, getPaddingTop() / 2,
    			w - getPaddingRight() / 2, h - getPaddingBottom() / 2);
    	Rect bounds = fillShape.copyBounds();
    	// The shadow is the same rectangle moved down 2 dp, so it shows only below the fill.
    	shadowShape.setBounds(bounds.left, (int)(bounds.top + FleksyUtils.dpToPx(2)),
    			bounds.right, (int)(bounds.bottom + FleksyUtils.dpToPx(2)));
    }
    
}
