/*
 * Shows word suggestions in a pager with a text overlay that slides alongside it, plus a short
 * message drawn straight onto the strip. setSuggestions fills the pager and places the overlay,
 * and because the strip is the pager's page-change listener, scrolling keeps the overlay's
 * translation in step. animateFeedback plays a held colour, scale and slide sequence that reveals
 * a learned or forgot label, while showText draws a message that fades after a delay. Visibility
 * is set through showViews and hideViews and opacity through resetAlpha and fadeOut, separately
 * from each other.
 */
package com.sylato.fleksy.extensionbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.sylato.fleksy.controller.KeyboardController;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.ui.views.pagers.CandyPager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FLVars;
import com.sylato.fleksy.utils.PopupManager;
import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;

public final class SuggestionStrip extends RelativeLayout implements ViewPager.OnPageChangeListener {
    private TextDrawable textDrawable;
    /**
     * A spacer added to the parent beside the strip, not inside it; layoutStrip gives it its
     * height.
     */
    private Space candyPad;
    private CandyPager candyPager;
    private SuggestionText textView;
    /**
     * Colour used by the overlay; animateFeedback animates it and layoutStrip resets it from the
     * theme.
     */
    private int candyColor;
    /**
     * The overlay draws nothing unless this is true.
     */
    private boolean hasText = false;
    private KeyboardController controller;
    /**
     * Replaced on each animateFeedback call; setSuggestions and selectPage end it so its held
     * values jump to their final ones.
     */
    private AnimatorSet feedbackAnimator = new AnimatorSet();
    private FontManager fontManager;
    private ThemeManager themeManager;
    /**
     * A one-value placeholder so end and cancel can run before showText builds a real fade.
     */
    private ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0f);
    /**
     * Opacity of the drawn message from 0 to 1; it starts at 0, so nothing shows before showText.
     */
    private float alphaFraction;
    private int spareIndex;

    public SuggestionStrip(Context context, ViewGroup parent, KeyboardController controller) {
        super(context);

        this.controller = controller;
        this.fontManager = FontManager.getInstance(context);
        this.themeManager = ThemeManager.getInstance(context);

        this.candyPager = new CandyPager(context, controller);
        this.candyPager.setOnPageChangeListener(this);
        this.textDrawable = new TextDrawable();
        this.textView = new SuggestionText(context);
        this.candyPad = new Space(context);
        this.candyPad.setId(R.id.candyPad);

        // A RelativeLayout skips onDraw by default; this turns drawing on so the message is
        // painted.
        this.setWillNotDraw(false);
        this.setClipToPadding(true);
        this.setClipChildren(true);
        // Added before the pager, so the pager draws on top of the overlay.
        this.addView(this.textView);
        this.addView(this.candyPager);
        parent.addView(this);
        parent.addView(this.candyPad);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.textDrawable.applyStrokeWidth((float) FLVars.getMinFontSize());
        this.textDrawable.setBounds(0, 0, w, h);
    }

    /**
     * Only taps inside the message's area while the pager is shown and not fully faded are logged.
     * The width is split in thirds: at 900 wide, x below 300 is previous, above 600 is next, and
     * the rest is current.
     */
    public final void onTap(float x, float y) {
        if (this.textDrawable.containsPoint(x, y) && this.candyPager.isShown()
            && this.candyPager.getAlpha() > 0f) {
            int selectedLabel;
            int screenWidth = getWidth();
            if (x < screenWidth / 3) {
                selectedLabel = R.string.analytics_event_prop_label_tapped_suggestion_prev;
            } else if (x > (screenWidth << 1) / 3) {
                selectedLabel = R.string.analytics_event_prop_label_tapped_suggestion_next;
            } else {
                selectedLabel = R.string.analytics_event_prop_label_tapped_suggestion_curr;
            }
            EventTracker.getInstance(getContext()).trackTappedSuggestion(selectedLabel);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        this.textDrawable.setTypeface(this.fontManager.getTypeface(FontManager.FontType.FLEKSY));
        this.textDrawable.setColor(this.themeManager.getColor(R.string.colors_letters));
        this.textDrawable.setAlpha((int) (alphaFraction * 255));
        this.textDrawable.draw(canvas);
    }

    /**
     * An empty array hides and clears everything. instant ends the fade and shows the views at
     * full opacity; a selected index inside the array updates the pager and overlay, while one
     * outside it changes nothing. When instant is false the views always end up hidden.
     */
    public final void setSuggestions(String[] suggestions, int selectedIndex, boolean hideFromDictionary, boolean pagerMode, boolean instant) {
        if (suggestions.length > 0) {
            if (instant) {
                this.fadeAnimator.end();
                showViews();
                resetAlpha();
            }
            if (selectedIndex >= 0 && selectedIndex < suggestions.length) {
                this.feedbackAnimator.end();
                this.hasText = (hideFromDictionary && !pagerMode);
                this.candyPager.setPages(suggestions, selectedIndex, pagerMode);
                // Matches onPageScrolled with no offset. Example: width 600 and index 1 give -300
                // times 2, so -600.
                this.textView.setTranslationX((float) ((-this.textView.getWidth() / 2) * (selectedIndex + 1)));
                invalidate();
            }
        } else {
            hideViews();
            clearSuggestions();
        }

        if (!instant) {
            hideViews();
        }
    }

    /**
     * Shows the views only when not suppressed and clearSuggestions is true; any other mix hides
     * them.
     */
    public final void updateVisibility(boolean suppressed, boolean clearSuggestions) {
        if (suppressed || !clearSuggestions) {
            hideViews();
            return;
        }

        resetAlpha();
        showViews();
    }

    public final void clearSuggestions() {
        this.candyPager.clearPages();
        this.hasText = false;
        invalidate();
    }

    /**
     * Both the spacer and the strip are placed below extensionBar (rule 3 is
     * RelativeLayout.BELOW), the spacer sized by candy padding and the strip by the candybar size.
     */
    public final void layoutStrip() {
        this.candyColor = this.themeManager.getColor(R.string.colors_candy);

        int candybarSize = FLVars.getCandyPadding();
        LayoutParams candPadLayoutParams = new LayoutParams(-1, candybarSize);
        candPadLayoutParams.addRule(3, R.id.extensionBar);
        this.candyPad.setLayoutParams(candPadLayoutParams);

        candybarSize = FLVars.getCandybarSize(true);

        LayoutParams stripLayoutParams = new LayoutParams(-1, candybarSize);
        stripLayoutParams.addRule(3, R.id.extensionBar);
        setLayoutParams(stripLayoutParams);
        this.candyPager.setLayoutParams(new LayoutParams(-1, -1));

        int screenWidth = DeviceUtils.getScreenWidth(getContext());
        float f = (float) screenWidth;
        float maxDisplayedText = 0.6666667f;
        // Two thirds of the screen, so 720 on a 1080 screen, left-aligned by rule 9
        // (ALIGN_PARENT_LEFT); half of this width is the overlay's step per page.
        LayoutParams textViewLayoutParams = new LayoutParams((int) (maxDisplayedText * f), -1);
        textViewLayoutParams.addRule(9);
        this.textView.setLayoutParams(textViewLayoutParams);
        this.textView.rightText.setTypeface(this.fontManager.getTypeface(FontManager.FontType.ICONS_KEYBOARD));
        this.textView.rightText.setText(this.themeManager.getStringValue(R.string.icon_dictionary));
        this.textView.leftText.setTypeface(this.fontManager.getTypeface(FontManager.FontType.FLEKSY));
    }

    /**
     * Out-of-range indexes are ignored; the feedback animation is ended only when moving forward.
     */
    public final void selectPage(int index) {
        if (index < 0 || index >= this.candyPager.getAdapter().getCount()) return;
        if (index > this.candyPager.getCurrentItem()) {
            this.feedbackAnimator.end();
        }

        resetAlpha();
        this.candyPager.setCurrentItem(index, true);
    }

    public final void showViews() {
        this.candyPager.setVisibility(VISIBLE);
        this.textView.setVisibility(VISIBLE);
        invalidate();
    }

    public final void hideViews() {
        this.candyPager.setVisibility(INVISIBLE);
        this.textView.setVisibility(INVISIBLE);
    }

    public final void resetAlpha() {
        this.candyPager.setAlpha(1f);
        this.textView.setAlpha(1f);
    }

    /**
     * Each call lowers opacity by 0.1; once a step would go below zero, both views are set to 0
     * and the current popup is dismissed. Example: 0.05 would become -0.05, so both drop to 0.
     */
    public final void fadeOut() {
        float alpha = this.candyPager.getAlpha() - 0.1f;
        if (alpha < 0f) {
            PopupManager.dismissCurrent();
            this.candyPager.setAlpha(0f);
            this.textView.setAlpha(0f);
        } else {
            this.candyPager.setAlpha(alpha);
            this.textView.setAlpha(alpha);
        }
    }

    /**
     * Cancels any running sequence and plays four animators together over 1500 ms with linear
     * timing, since a null interpolator means linear. Eleven evenly spaced keyframes make ten 150
     * ms steps: each value moves to its middle in the first 150 ms, holds it until 1350 ms, then
     * moves to its end.
     */
    public final void animateFeedback(boolean learned) {
        this.textView.leftText.setText(getContext().getString(learned ? R.string.learned : R.string.forgot));
        AnimatorSet animatorSet = this.feedbackAnimator;
        animatorSet.cancel();
        this.feedbackAnimator = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();

        // Goes from the current colour to the focus colour and settles on the theme's normal candy
        // colour.
        final ValueAnimator candyColorAnimator = ValueAnimator.ofObject(
            new ArgbEvaluator(),
            buildColorValues(
                this.candyColor,
                this.themeManager.getColor(R.string.colors_candyfocus),
                this.themeManager.getColor(R.string.colors_candy)
            )
        );
        candyColorAnimator
            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    candyColor = (Integer) valueAnimator.getAnimatedValue();
                    textView.invalidate();
                }
            });
        animators.add(candyColorAnimator);

        // Side pages shrink to zero scale, hold, then return to full size.
        ValueAnimator scaleAnimator = ValueAnimator
            .ofFloat(buildFloatValues(candyPager.getSideScale(), 0f, 1f));
        scaleAnimator
            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    candyPager
                        .setSideScale(
                            ((Float) valueAnimator.getAnimatedValue()).floatValue());
                    controller.invalidateIfNeeded();
                }
            });
        animators.add(scaleAnimator);

        // The pager slides right by half the overlay's width, then returns to zero.
        ValueAnimator pagerTranslateAnimator = ValueAnimator
            .ofFloat(buildFloatValues(candyPager.getTranslationX(), (float) (this.textView.getWidth() / 2), 0f));
        pagerTranslateAnimator
            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (Float) valueAnimator.getAnimatedValue();
                    candyPager.setTranslationX(animatedValue);
                    candyPager.invalidate();
                }
            });
        animators.add(pagerTranslateAnimator);

        // The overlay slides to zero so the label shows, then moves back by half its width to the
        // first page's rest position.
        ValueAnimator textViewTranslateAnimator = ValueAnimator
            .ofFloat(buildFloatValues(textView.getTranslationX(), 0f, (float) (-textView.getWidth() / 2)));
        textViewTranslateAnimator
            .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float animatedValue = (Float) valueAnimator.getAnimatedValue();
                    textView.setTranslationX(animatedValue);
                    textView.invalidate();
                }
            });
        animators.add(textViewTranslateAnimator);

        this.feedbackAnimator.playTogether(animators);
        this.feedbackAnimator.setDuration(1500L);
        this.feedbackAnimator.setInterpolator(null);
        this.feedbackAnimator.start();
    }

    public final int getCurrentPage() {
        return this.candyPager.getCurrentItem();
    }

    // Eleven keyframes: the start value, nine held middle values, then the end value.
    private static Object[] buildColorValues(int start, int middle, int end) {
        Object[] values = new Object[11];
        for (int index = 0; index < 11; index++) {
            if (index == 0) {
                values[index] = start;
            } else if (index == 10) {
                values[index] = end;
            } else {
                values[index] = middle;
            }
        }
        return values;
    }

    /**
     * Float version of the same keyframe layout, for ofFloat.
     */
    private static float[] buildFloatValues(float start, float middle, float end) {
        float[] values = new float[11];
        for (int index = 0; index < 11; index++) {
            if (index == 0) {
                values[index] = start;
            } else if (index == 10) {
                values[index] = end;
            } else {
                values[index] = middle;
            }
        }
        return values;
    }

    /**
     * Ending the fade jumps it to its final value, so a message from showText vanishes at once.
     */
    public final void cancelAnimation() {
        this.fadeAnimator.end();
    }

    /**
     * Listeners are removed with the cancel so the old fade cannot write alphaFraction again. The
     * message shows fully for 2000 ms, then fades over 200 ms.
     */
    public final void showText(String string) {
        this.textDrawable.setText(string);

        this.fadeAnimator.cancel();
        this.fadeAnimator.removeAllListeners();
        this.alphaFraction = 1f;
        invalidate();
        controller.invalidateIfNeeded();
        this.fadeAnimator = ValueAnimator
            .ofFloat(1f, 0f)
            .setDuration(200L);

        this.fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                alphaFraction = (float) animator.getAnimatedValue();
                invalidate();
                controller.invalidateIfNeeded();
            }
        });
        this.fadeAnimator.setStartDelay(2000L);
        this.fadeAnimator.start();
    }

    /**
     * Example: half width 360, position 0 and offset 0.5 give -360 - 180 = -540, so the overlay
     * moves half its width for each page scrolled.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        float halfTextWidth = this.textView.getWidth() / 2;
        this.textView.setTranslationX(-(halfTextWidth * (position + 1)) - (halfTextWidth * positionOffset));
        this.textView.invalidate();
        this.candyPager.invalidate();
    }

    /**
     * Left empty; the interface requires it and only scrolling moves the overlay.
     */
    @Override
    public final void onPageSelected(int currentPage) {}

    @Override
    public final void onPageScrollStateChanged(int state) {}

    /**
     * Splits its width in halves: a label on the left in the small font and an icon on the right
     * in the middle font, both tinted with the strip's candyColor.
     */
    private final class SuggestionText extends View {
        private TextDrawable leftText;
        private TextDrawable rightText;
        private SuggestionStrip strip;

        public SuggestionText(Context context) {
            super(context);
            this.strip = SuggestionStrip.this;
            this.rightText = new TextDrawable();
            this.leftText = new TextDrawable();
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            if (this.strip.hasText) {
                this.leftText.setColor(this.strip.candyColor);
                this.leftText.draw(canvas);
                this.rightText.setColor(this.strip.candyColor);
                this.rightText.draw(canvas);
            }
        }

        @Override
        protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            this.leftText.applyStrokeWidth(FLVars.getMinFontSize());
            // Example: width 720 gives the label 0 to 360 and the icon 360 to 720.
            this.leftText.setBounds(0, 0, width / 2, height);
            this.rightText.applyStrokeWidth(FLVars.getMidFontSize());
            this.rightText.setBounds(width / 2, 0, width, height);
        }
    }
}
