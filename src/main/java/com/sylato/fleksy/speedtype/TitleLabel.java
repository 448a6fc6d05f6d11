package com.sylato.fleksy.speedtype;

import android.content.Context;
import android.util.TypedValue;

import com.sylato.fleksy.buttons.SubpixelTextView;
import com.sylato.fleksy.utils.KeyboardUtils;

/**
 * One line of the sample text panel. The three labels lie on top of each other (target, next
 * word, typed prefix), so they share typeface, size and padding and differ only in colour.
 */
final class TitleLabel extends SubpixelTextView {
    final SpeedChallengeActivity activity;

    TitleLabel(SpeedChallengeActivity activity, Context context, String text, int color) {
        super(context);
        this.activity = activity;
        setText(text);
        setTextColor(color);
        setTypeface(activity.regularFont);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(activity.isTablet, 21f));
        KeyboardUtils.setScaledPadding(activity.densityDpi, this, 0, 0, 0, 0);
    }
}
