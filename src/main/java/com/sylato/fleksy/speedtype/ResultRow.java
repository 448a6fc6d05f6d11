package com.sylato.fleksy.speedtype;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.sylato.fleksy.buttons.SubpixelTextView;
import com.sylato.fleksy.utils.KeyboardUtils;

import java.util.Locale;

/**
 * One cell of the round's stats: a title above a value.
 */
final class ResultRow extends LinearLayout {
    final SpeedChallengeActivity activity;
    private final SubpixelTextView titleView;
    private final SubpixelTextView valueView;

    ResultRow(SpeedChallengeActivity activity, Context context, String title, int value) {
        super(context);
        this.activity = activity;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        KeyboardUtils.setScaledPadding(activity.densityDpi, this, 0, 20, 0, 20);
        titleView = new SubpixelTextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setTypeface(activity.regularFont);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(activity.isTablet, 15f));
        titleView.setTextColor(Color.rgb(120, 120, 120));
        valueView = new SubpixelTextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setSingleLine();
        valueView.setTypeface(activity.regularFont);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(activity.isTablet, 23f));
        addView(titleView);
        addView(valueView);
        setTitle(title);
        setValueText(String.valueOf(value));
        setDimmed();
    }

    void setTitle(String title) {
        titleView.setText(title);
    }

    void setValueText(String text) {
        valueView.setText(text);
    }

    String getValueText() {
        return valueView.getText().toString();
    }

    void setScore(double seconds) {
        setValueText(String.format(Locale.US, "%.2f", seconds));
    }

    void setHighlighted() {
        valueView.setTextColor(Color.rgb(52, 160, 194));
    }

    void setDimmed() {
        valueView.setTextColor(Color.rgb(50, 50, 50));
    }
}
