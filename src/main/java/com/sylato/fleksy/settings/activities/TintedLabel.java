/*
 * Centred white auto-sizing label whose background is one shared rounded-rectangle drawable,
 * tinted with either the normal or the pressed colour. Callers swap the tint through the two
 * public methods, which both re-apply the drawable as background.
 */
package com.sylato.fleksy.settings.activities;

import android.content.Context;
import android.graphics.PorterDuff;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.candy.pads.FontType;
import com.sylato.fleksy.candy.pads.TypefaceCache;
import com.sylato.fleksy.ui.views.indicators.RoundRectDrawable;
import com.sylato.fleksy.ui.views.keyboard.AutoSizeTextView;
import com.sylato.fleksy.utils.AppUtils;
import com.sylato.fleksy.utils.DeviceInfo;

final class TintedLabel extends AutoSizeTextView {
    private final int normalColor;
    private final int pressedColor;
    private RoundRectDrawable tintDrawable;

    public TintedLabel(UpgradeActivity upgradeActivity, Context context, int normalColor, int pressedColor) {
        super(context);
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
        // Gravity value 17 is CENTER, both horizontal and vertical.
        setGravity(17);
        setTypeface(TypefaceCache.getInstance(context).getTypeface(FontType.ANDROID));
        setTextColor(getResources().getColor(R.color.flwhite));
        setTextSize(1, AppUtils.scaleByDensity(26.0f));
        this.tintDrawable = new RoundRectDrawable();
        // The label starts out showing the pressed colour, not the normal one.
        applyColor(this.pressedColor);
        AppUtils.setPaddingDp(this, 0, 5, 0, 5);
    }

    public final void applyNormalColor() {
        applyColor(this.normalColor);
    }

    public final void applyPressedColor() {
        applyColor(this.pressedColor);
    }

    private void applyColor(int color) {
        // SRC mode fills the drawable's shape with the flat colour.
        this.tintDrawable.setColorFilter(color, PorterDuff.Mode.SRC);
        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (DeviceInfo.isSdkBelow(16)) {
            // Clearing first means the same drawable instance is attached afresh, so the new
            // filter is shown.
            setBackgroundDrawable(null);
            setBackgroundDrawable(this.tintDrawable);
            return;
        }
        setBackground(null);
        setBackground(this.tintDrawable);
    }
}
