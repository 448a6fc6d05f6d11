/*
 * An AutoSizeTextView with centered white text on a RoundRectDrawable background tinted through an
 * SRC color filter. It starts in the pressed color, and showNormal and showPressed switch the tint
 * between the two colors given at construction.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;

import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;

public final class TintedLabelView extends AutoSizeTextView {
    private final int pressedColor;
    private final RoundRectDrawable background;
    private final int normalColor;

    public TintedLabelView(Context context, int normalColor, int pressedColor, int size) {
        super(context);
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        this.setGravity(Gravity.CENTER);
        this.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        this.setTextColor(context.getResources().getColor(R.color.flwhite));
        // The size argument is first scaled by FleksyUtils.scaleForDensity, then applied in dip
        // units.
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(size));
        this.background = new RoundRectDrawable();
        // The label starts in the pressed tint until showNormal is called.
        this.applyTint(this.pressedColor);
    }

    public final void showNormal() {
        this.applyTint(this.normalColor);
    }

    public final void showPressed() {
        this.applyTint(this.pressedColor);
    }

    @SuppressLint(value = { "NewApi" })
    private void applyTint(int color) {
        this.background.setColorFilter(color, PorterDuff.Mode.SRC);
        // setBackground exists only from API 16, hence the NewApi suppression and the older
        // setBackgroundDrawable path. In both paths the background is cleared first so the view
        // takes the same drawable again instead of treating it as unchanged.
        if(!DeviceUtils.isSdkAbove(16)) {
            this.setBackgroundDrawable(null);
            this.setBackgroundDrawable(this.background);
            return;
        }

        this.setBackground(null);
        this.setBackground(this.background);
    }
}
