/*
 * Shows one labelled time as a horizontal row: a title on the left, and the score with a smaller
 * grey "s" unit pushed to the right. The score is kept as a formatted string and parsed back to a
 * double whenever it is compared or read, so every stored score must parse as a number. Callers
 * can recolour the row, hide it, swap its label and replace its score; updateScore and swapLabel
 * each return the value they replaced.
 */
package com.sylato.fleksy.speedtype;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.sylato.fleksy.buttons.SubpixelTextView;
import com.sylato.fleksy.utils.KeyboardUtils;

final class ScoreRow extends LinearLayout {
    private SubpixelTextView titleView;
    private String label;
    private String score;
    private SubpixelTextView scoreView;
    private SubpixelTextView unitView;
    final SpeedChallengeActivity activity;

    public ScoreRow(SpeedChallengeActivity speedChallengeActivity, Context context, String label, String score) {
        super(context);
        this.activity = speedChallengeActivity;
        setWeightSum(1.0f);
        setOrientation(HORIZONTAL);
        // All three texts sit on the bottom edge, so the smaller unit lines up with the score
        // below it.
        setGravity(Gravity.BOTTOM | Gravity.LEFT);
        this.titleView = new SubpixelTextView(context);
        this.scoreView = new SubpixelTextView(context);
        this.unitView = new SubpixelTextView(context);
        this.label = label;
        this.score = score;
        this.titleView.setText(this.label);
        this.titleView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        this.titleView.setSingleLine();
        this.titleView.setTypeface(speedChallengeActivity.regularFont);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(speedChallengeActivity.isTablet, 19.0f));
        this.titleView.setTextColor(Color.rgb(50, 50, 50));
        this.scoreView.setText(this.score);
        this.scoreView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        this.scoreView.setSingleLine();
        this.scoreView.setTypeface(speedChallengeActivity.regularFont);
        this.scoreView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(speedChallengeActivity.isTablet, 19.0f));
        this.scoreView.setTextColor(Color.rgb(50, 50, 50));
        this.unitView.setText("s");
        this.unitView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        this.unitView.setSingleLine();
        this.unitView.setTypeface(speedChallengeActivity.regularFont);
        this.unitView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, KeyboardUtils.scaleForTablet(speedChallengeActivity.isTablet, 17.0f));
        this.unitView.setTextColor(Color.rgb(120, 120, 120));
        // Width 0 with weight 1, against the row's weight sum of 1, gives the title all the width
        // left after the score and unit take their natural size, which pushes those two to the
        // right edge.
        addView(this.titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        addView(this.scoreView);
        addView(this.unitView);
    }

    /**
     * True only when the stored score is strictly greater than time and name is not "Unknown";
     * with a score of "12.30", a time of 10.5 gives true and 12.3 gives false.
     */
    public final boolean meetsThreshold(String name, double time) {
        return Double.parseDouble(this.score) > time && !name.equals("Unknown");
    }

    public final void highlight() {
        this.titleView.setTextColor(Color.rgb(52, 160, 194));
        this.scoreView.setTextColor(Color.rgb(52, 160, 194));
        this.unitView.setTextColor(Color.rgb(52, 160, 194));
    }

    /**
     * Restores the exact colours the constructor sets: dark grey for title and score, lighter grey
     * for the unit.
     */
    public final void unhighlight() {
        this.titleView.setTextColor(Color.rgb(50, 50, 50));
        this.scoreView.setTextColor(Color.rgb(50, 50, 50));
        this.unitView.setTextColor(Color.rgb(120, 120, 120));
    }

    /**
     * Rounds d to two decimals, writes it with exactly two digits after the point, and returns the
     * score held before the change. Example: 7.456 rounds to 746 / 100 = 7.46, shown as "7.46";
     * 12.3 becomes "12.3", which splits into "12" and "3" and gets a trailing 0 to read "12.30".
     */
    public final double updateScore(double d) {
        double parseDouble = Double.parseDouble(this.score);
        String[] split = Double.toString(Math.round(100.0d * d) / 100.0d).split("\\.");
        StringBuilder stringBuilder = new StringBuilder();
        if (split.length > 0) {
            stringBuilder.append(split[0] + ".");
            if (split.length > 1) {
                if (split[1].length() > 0) {
                    stringBuilder.append(split[1]);
                    if (split[1].length() < 2) {
                        stringBuilder.append("0");
                    }
                } else {
                    stringBuilder.append("404.01");
                }
            } else {
                stringBuilder.append("00");
            }
        } else {
            stringBuilder.append("404.00");
        }
        this.score = stringBuilder.toString();
        this.scoreView.setText(this.score);
        return parseDouble;
    }

    /**
     * Returns the label it replaced.
     */
    public final String swapLabel(String newLabel) {
        String oldLabel = this.label;
        this.label = newLabel;
        this.titleView.setText(this.label);
        return oldLabel;
    }

    public final double getScore() {
        return Double.parseDouble(this.score);
    }

    /**
     * Hidden rows use GONE, so they take no space. Returns true only when the row is shown.
     */
    public final boolean updateVisibility(boolean hide) {
        boolean shown = true;
        // A row labelled "Unknown" is hidden whatever hide is.
        if (this.label.equals("Unknown") || hide) {
            shown = false;
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        return shown;
    }

    /**
     * Joins label and formatted score with one space, for example "Best 12.30".
     */
    public final String getDescription() {
        return this.label + " " + this.score;
    }
}
