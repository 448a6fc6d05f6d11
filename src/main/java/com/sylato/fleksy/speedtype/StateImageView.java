package com.sylato.fleksy.speedtype;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A share button: shows its pressed image while touched and, on release, shares a screenshot of
 * the result with the app whose name holds appKey.
 */
@SuppressLint("ViewConstructor")
final class StateImageView extends ImageView {
    final SpeedChallengeActivity activity;
    private final Drawable normal;
    private final Drawable pressed;
    private final String appKey;
    private final String chooserTitle;
    private final String shareText;

    StateImageView(SpeedChallengeActivity activity, Context context, Drawable normal, Drawable pressed, String appKey,
                   String chooserTitle, String shareText) {
        super(context);
        this.activity = activity;
        this.normal = normal;
        this.pressed = pressed;
        this.appKey = appKey;
        this.chooserTitle = chooserTitle;
        this.shareText = shareText;
        setImageDrawable(normal);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setImageDrawable(pressed);
                break;
            case MotionEvent.ACTION_UP:
                setImageDrawable(normal);
                SpeedChallengeActivity.shareScreenshot(activity, appKey, chooserTitle, shareText);
                break;
            case MotionEvent.ACTION_CANCEL:
                setImageDrawable(normal);
                break;
        }
        return true;
    }
}
