/*
 * Builds a vertical tutorial page from an array of texts, choosing a widget for each non-empty
 * entry by its index, then appending a follow indicator. With shouldScroll, index 0 becomes
 * scrollable text and index 1 fade-in text. Without it, index 0 is a title row, 1 scrollable text
 * and 2 fade-in text. Other indexes are ignored. onSizeChanged computes border rectangles that
 * onDraw paints, and currentText ends up holding the last non-empty text.
 */
package com.sylato.fleksy.tutorial.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.ui.views.widgets.TintedLabelView;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;

/**
 * A tutorial page showing a title row, scrollable text and a follow indicator,
 * framed by a thin border on the left, right and bottom edges.
 */
public final class TutorialPageLayout extends LinearLayout {
    /**
     * Tag placed on the done button that addScrollableText creates, so the button can be found by
     * tag.
     */
    private static String exitButtonTag = "ExitButton";

    private final Paint borderPaint = new Paint();
    /**
     * Updated for each non-empty text in constructor order, so it ends as the last one;
     * addFadeInText also uses it as a tag.
     */
    private String currentText;

    /**
     * Edge rectangles are rebuilt on every size change and read only by onDraw.
     */
    private RectF leftEdge;
    private RectF rightEdge;
    private RectF bottomEdge;

    public TutorialPageLayout(Context context, String[] tutorialTexts, boolean isAccentMode,
                              boolean isContextVisible, boolean shouldScroll) {
        super(context);
        borderPaint.setColor(context.getResources().getColor(R.color.flgrey_light));
        // LinearLayout skips onDraw unless this flag is cleared; without it the borders would
        // never be painted.
        setWillNotDraw(false);
        setGravity(Gravity.LEFT | Gravity.TOP);
        setOrientation(VERTICAL);
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setBackgroundColor(context.getResources().getColor(R.color.flwhite));
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FleksyUtils.setPaddingDp(this, 10, 10, 10, 10);

        // E.g. shouldScroll false with {"Title", "Body", ""} yields a title row and scrollable
        // body but no fade-in text, and currentText is "Body".
        for (int i = 0; i < tutorialTexts.length; ++i) {
            String text = tutorialTexts[i];
            // Empty entries add no view and leave currentText unchanged.
            if (!text.isEmpty()) {
                currentText = text;
                if(shouldScroll){
                    switch (i) {
                        // isAccentMode is passed as addScrollableText's hasDoneButton flag, so
                        // accent pages get a done button below this text.
                        case 0: addScrollableText(context, currentText, isAccentMode);
                            break;
                        case 1: addFadeInText(context, currentText, false, isContextVisible);
                            break;
                        default:
                            break;
                    }
                }else {
                    switch (i) {
                        case 0: addTextRow(context, currentText, isAccentMode);
                            break;
                        case 1: addScrollableText(context, currentText, isAccentMode);
                            break;
                        case 2: addFadeInText(context, currentText, false, isContextVisible);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Added last so the indicator sits below all text views.
        addFollowIndicator(context, isAccentMode, shouldScroll);
    }

    public final String getCurrentText() {
        return currentText;
    }

    private void addTextRow(Context context, String text, boolean isAccentMode) {
        AutoSizeTextView textView = new AutoSizeTextView(context);
        textView.setSingleLine();
        textView.setTextColor(context.getResources().getColor(R.color.flblack_darkest));
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The title is single line at a scaled 32 dip, and AutoSizeTextView handles fitting it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(32f));
        textView.setText(Html.fromHtml(text));
        FleksyUtils.setPaddingDp(textView, 10, 0, 0, 0);

        if (isAccentMode) {
            LinearLayout layout = new LinearLayout(context);
            layout.setWeightSum(1.0f);
            layout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            ImageView starView = new ImageView(context);
            starView.setImageResource(R.drawable.gold);
            layout.addView(starView);
            // Width 0 with weight 1 out of a weight sum of 1 gives the title all the width left
            // after the star image.
            layout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            addView(layout);
        } else {
            addView(textView);
        }

    }


    private void addFadeInText(Context context, String text, boolean isAccentMode, boolean isContextVisible) {
        // The tag set by addScrollableText is overwritten with currentText; in the constructor
        // both equal this text.
        View view = addScrollableText(context, text, false);
        // Hidden through alpha rather than visibility, so the text keeps its layout space and only
        // its ScrollView stays visible.
        view.setAlpha(isContextVisible ? 1.0f : 0.0f);
        view.setTag(currentText);
    }


    /**
     * Wraps the text in its own ScrollView, adds it to this layout and returns the text view
     * rather than the scroll view.
     */
    private AutoSizeTextView addScrollableText(Context context, String text, boolean hasDoneButton) {
        ScrollView scrollView = new ScrollView(context);
        AutoSizeTextView scrollText = new AutoSizeTextView(context);
        // Compact screens reserve at least one line, others at least two.
        scrollText.setMinLines(DeviceUtils.isCompactScreen() ? 1 : 2);
        scrollText.setVerticalFadingEdgeEnabled(false);
        scrollText.setVerticalScrollBarEnabled(true);
        scrollText.setTextColor(context.getResources().getColor(R.color.flblack_darkest));
        scrollText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(18f));
        scrollText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        scrollText.setText(Html.fromHtml(text));
        scrollText.setTag(text);
        FleksyUtils.setPaddingDp(scrollView, 0, 5, 0, 0);
        scrollView.addView(scrollText);
        addView(scrollView);

        // The done button sits in its own centered row directly after the scroll view.
        if (hasDoneButton) {
            LinearLayout doneLayout = new LinearLayout(context);
            doneLayout.setGravity(Gravity.CENTER);

            TintedLabelView doneButton = new TintedLabelView(context,
                    context.getResources().getColor(R.color.flblue_dark),
                    context.getResources().getColor(R.color.flblue), 18);

            doneButton.setText(R.string.tutor_done);
            doneButton.setTag(exitButtonTag);
            FleksyUtils.setPaddingDp(doneButton, 25, 10, 25, 10);

            doneLayout.addView(doneButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(doneLayout);

        }
        return scrollText;
    }

    private void addFollowIndicator(Context context, boolean isAccentMode, boolean shouldScroll) {
        // Scrolling pages get no indicator at all.
        if (!shouldScroll) {
            LinearLayout indicatorLayout = new LinearLayout(context);
            indicatorLayout.setGravity(Gravity.CENTER);
            ImageView indicatorView = new ImageView(context);
            indicatorView.setImageResource(R.drawable.follow);

            if (isAccentMode) {
                ImageView indicatorView2 = new ImageView(context);
                indicatorView2.setImageResource(R.drawable.follow);
                ImageView indicatorView3 = new ImageView(context);
                indicatorView3.setImageResource(R.drawable.follow);
                indicatorLayout.addView(indicatorView);
                indicatorLayout.addView(indicatorView2);
                indicatorLayout.addView(indicatorView3);

                // Accent mode shows three follow images; setting even an empty click listener
                // makes the row clickable, so it takes taps in its area.
                indicatorLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else {
                indicatorLayout.addView(indicatorView);
                // A single invisible image still reserves the indicator's space, so the layout
                // height matches that of visible indicators.
                indicatorLayout.setVisibility(INVISIBLE);
            }
            addView(indicatorLayout);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Border thickness is 1 dp in pixels; e.g. density 2 gives 2 px.
        int borders = (int) FleksyUtils.dpToPx(1);
        leftEdge = new RectF(0, 0, borders, h);
        rightEdge = new RectF(w - borders, 0, w, h);
        // The bottom edge is twice as thick and spans between the side edges; e.g. w = 500, h =
        // 200, borders = 2 gives (2, 196, 498, 200), with sides at 0..2 and 498..500.
        bottomEdge = new RectF(borders, h - (borders << 1), w - borders, h);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Uses the rectangles from onSizeChanged, so a size must be set before the first draw.
        canvas.drawRect(leftEdge, borderPaint);
        canvas.drawRect(rightEdge, borderPaint);
        canvas.drawRect(bottomEdge, borderPaint);
    }
}
