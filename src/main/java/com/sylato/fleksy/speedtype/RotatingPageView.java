package com.sylato.fleksy.speedtype;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

/**
 * A medal of the badges row. It is dimmed until a stored time reaches its threshold (seconds);
 * once reached it stays reached and slowly turns.
 */
@SuppressLint("ViewConstructor")
final class RotatingPageView extends ImageView {
    final SpeedChallengeActivity activity;
    final double threshold;
    final String pageName;
    boolean reached = false;
    private ObjectAnimator spin;

    RotatingPageView(SpeedChallengeActivity activity, Context context, int threshold, String pageName) {
        this(activity, context, (double) threshold, pageName);
    }

    /**
     * The record medal: its threshold is the fastest tier's time.
     */
    RotatingPageView(SpeedChallengeActivity activity, Context context, String pageName) {
        this(activity, context, activity.tiers.get(activity.tiers.size() - 1).value, pageName);
    }

    private RotatingPageView(SpeedChallengeActivity activity, Context context, double threshold, String pageName) {
        super(context);
        this.activity = activity;
        this.threshold = threshold;
        this.pageName = pageName;
        setImageBitmap(activity.bitmapCache.get(pageName + ".png"));
        setScaleType(ScaleType.CENTER_INSIDE);
        setAlpha(0.3f);
    }

    void checkThreshold(double score) {
        if (!reached && score <= threshold) {
            reached = true;
            setAlpha(1f);
            resumeSpin();
        }
    }

    void resumeSpin() {
        if (reached) {
            stopSpin();
            spin = ObjectAnimator.ofFloat(this, "rotationY", getRotationY(), getRotationY() + 360f);
            spin.setDuration(5000);
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(null);
            spin.start();
        }
    }

    void stopSpin() {
        if (spin != null) {
            spin.cancel();
        }
    }
}
