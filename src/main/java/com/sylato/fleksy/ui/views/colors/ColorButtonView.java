/*
 * An ImageView that paints its own rounded-rectangle "crack" background and a content drawable,
 * usually text, whenever no image drawable is set. The crack colour comes from currentColor while
 * the button is pressed or a release or pulse animation is running, and from the theme colour for
 * colorKey otherwise. onPress jumps to the press colour, onRelease animates back from there, and
 * startPulse loops between the two colours. Each animator writes currentColor and invalidates.
 * layoutContent places the content and the crack from the view size and padding.
 * createHighlightAnimator builds a shrink animator whose frames SizeAnimListener applies.
 */
package com.sylato.fleksy.ui.views.colors;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.sylato.fleksy.extensionbar.FeedbackPlayer;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.extensionbar.ThemeManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.RoundRectDrawable;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.FLVars;

public class ColorButtonView extends ImageView {

    private ThemeManager theme;
    private ValueAnimator colorAnimator;
    private ValueAnimator pulseAnimator;
    private Drawable content;
    private RoundRectDrawable crackPainter = new RoundRectDrawable();
    private boolean pressed = false;
    private boolean centered = false;
    private boolean suppressPulse = false;
    private int colorKey;
    private int currentColor;

    /**
     * Wraps the text in a TextDrawable whose typeface FontManager picks for fontType.
     */
    public ColorButtonView(Context context, int colorKey, String text, FontType fontType, OnTouchListener listener) {
        this(context, colorKey, new TextDrawable(text, FontManager.getInstance(context).getTypeface(fontType)), listener);
    }

    /**
     * textHolder is a string resource id resolved through ThemeManager.
     */
    public ColorButtonView(Context context, int colorKey, int textHolder, FontType fontType, OnTouchListener listener) {
        this(context, colorKey, ThemeManager.getInstance(context).getStringValue(textHolder), fontType, listener);
    }

    public ColorButtonView(Context context, int colorKey, Drawable content, OnTouchListener listener) {
        super(context);
        this.theme = ThemeManager.getInstance(context);
        this.colorKey = colorKey;
        // Starts at the resting colour so currentColor holds a valid colour before any animation
        // has run.
        this.currentColor = theme.getColor(colorKey);
        this.content = content;
        setOnTouchListener(listener);
    }

    /**
     * currentColor is left unchanged: onDraw reads the new key's colour directly when idle, but a
     * running release or pulse animation keeps its old target colour.
     */
    public final void setColorKey(int colorKey) {
        this.colorKey = colorKey;
        invalidate();
    }

    public final void setCentered(boolean centered) {
        this.centered = centered;
    }

    /**
     * Cancelling the pulse and any pending release animation stops their update listeners from
     * overwriting the press colour set below.
     */
    public final void onPress() {
        pressed = true;
        stopPulse();
        if (colorAnimator != null)
            colorAnimator.cancel();
        FeedbackPlayer.getInstance(getContext()).performFeedback(true, true);
        currentColor = theme.getColorWithEffects(R.string.colors_press_btn);
        invalidate();
    }

    public final void onRelease() {
        pressed = false;
        // Starts from whatever currentColor holds, the press colour or a mid-animation value, so
        // the fade back has no jump.
        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, theme.getColor(colorKey));
        colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator value) {
                currentColor = (Integer) value.getAnimatedValue();
                invalidate();
            }
        });
        colorAnimator.start();
    }

    public final void startPulse() {
        // Stopping any previous pulse first keeps a single pulse animator writing currentColor.
        stopPulse();
        int startColor = theme.getColor(colorKey);
        final int stopColor = theme.getColor(R.string.colors_press_btn);
        // The four keyframes fade to the press colour, hold it, then fade back, each over roughly
        // a third of the 2000 ms cycle. Unlike onPress, this uses getColor rather than
        // getColorWithEffects.
        pulseAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                startColor,
                stopColor, stopColor, startColor);
        pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator value) {
                currentColor = (Integer) value.getAnimatedValue();
                invalidate();
            }
        });
        pulseAnimator.setDuration(2000);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.start();
    }

    /**
     * With the repeat count cleared, end() jumps to the final keyframe, the resting colour, and
     * its listener stores that in currentColor before the animator is dropped.
     */
    public final void stopPulse() {
        if (pulseAnimator != null) {
            pulseAnimator.setRepeatCount(0);
            pulseAnimator.end();
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
    }

    /**
     * Stops any running pulse as well as storing the flag.
     */
    public final void setSuppressPulse(boolean suppressPulse) {
        this.suppressPulse = suppressPulse;
        stopPulse();
    }

    public final boolean isSuppressPulse() {
        return suppressPulse;
    }

    public final String getText() {
        return content != null && content instanceof TextDrawable ? ((TextDrawable) content).getText() : "";
    }

    /**
     * Does nothing for non-text content; the stroke width is reapplied because it depends on the
     * new text.
     */
    public final void setText(String text) {
        if (content != null && content instanceof TextDrawable) {
            TextDrawable textContent = (TextDrawable) content;
            textContent.setText(text);
            textContent.applyStrokeWidth(getFontSizeFor(textContent.getText()));
            invalidate();
        }
    }

    /**
     * Flick strings get the maximum font size; all other text gets the minimum.
     */
    protected int getFontSizeFor(String text) {
        return FontManager.getInstance(getContext()).isFlickString(text) ? FLVars.getMaxFontSize() : FLVars.getMinFontSize();
    }


    /**
     * Right and bottom edges are measured from width and height. Centered example: 120x80 with no
     * padding gives size 80, xPadding 20 and yPadding 0, so the bounds are (20,0,100,80).
     */
    private void layoutContent(int width, int height) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        if (content != null) {
            if (content instanceof TextDrawable) {
                TextDrawable text = (TextDrawable) content;
                text.applyStrokeWidth(getFontSizeFor(text.getText()));
            }
            if (centered) {
                int size = Math.min(width, height);
                int xPadding = Math.round((width - size) / 2.0f);
                int yPadding = Math.round((height - size) / 2.0f);
                content.setBounds(left + xPadding, top + yPadding, width - xPadding - right, height - yPadding - bottom);
            } else
                content.setBounds(left, top, width - right, height - bottom);
        }
        // The crack is inset vertically by twice the crack size and horizontally by a quarter of
        // it. A crack size of 8 gives insets of 16 and 2.
        int yPadding = FLVars.getCrackSize() << 1;
        int xPadding = FLVars.getCrackSize() / 4;
        crackPainter.setBounds(left + xPadding, top + yPadding, width - xPadding - right, height - yPadding - bottom);
        crackPainter.applyStrokeWidth(getCrackSize());
    }

    protected float getCrackSize() {
        return FLVars.getCrackSize();
    }

    public final Rect getTextBounds() {
        return content != null && content instanceof TextDrawable ? ((TextDrawable) content).updateBounds() : new Rect();
    }

    /**
     * Lays out at the current size, which is 0x0 before the first layout. It does not invalidate,
     * so the view redraws only when something else triggers it.
     */
    public final void setContent(Drawable content) {
        this.content = content;
        layoutContent(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int width, int height, int prevWidth, int prevHeight) {
        super.onSizeChanged(width, height, prevWidth, prevHeight);
        layoutContent(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Custom drawing happens only without an image drawable. With one, the image is drawn only
        // while the highlightTag tag is set.
        if (getDrawable() == null) {
            if (content != null) {
                // Set crack state
                crackPainter.setColor(
                        ((colorAnimator != null && colorAnimator.isRunning())
                                || pressed
                                || (pulseAnimator != null && pulseAnimator.isRunning())) ?
                                currentColor : theme.getColor(colorKey));

                //Draw crack
                if (content instanceof TextDrawable) {
                    TextDrawable textDrawable = (TextDrawable) content;

                    // Empty text skips the crack, but the content is still drawn.
                    if (!textDrawable.getText().isEmpty())
                        crackPainter.draw(canvas);
                    // The letter colour is read from the theme on each draw.
                    textDrawable.setColor(theme.getColor(getLettersLabelRes()));
                } else {
                    crackPainter.draw(canvas);
                }
                content.draw(canvas);
            }
        } else if (getTag(R.id.highlightTag) != null) {
            super.onDraw(canvas);
        }
    }

    /**
     * Subclasses override this to take their letter colour from another theme key.
     */
    protected int getLettersLabelRes() {
        return R.string.colors_letters;
    }

    /**
     * Checks only this view's own visibility, not its ancestors' as View.isShown does.
     */
    @Override
    public boolean isShown() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Clears any pending highlight callback and cancels any earlier highlight animation first. It
     * expects a Handler stored under the highlightHandler tag.
     */
    public final ValueAnimator createHighlightAnimator() {
        setTag(R.id.highlightCallback, null);
        ((Handler) getTag(R.id.highlightHandler)).removeCallbacksAndMessages(null);
        if (getTag(R.id.highlightAnim) != null) {
            ((ValueAnimator) getTag(R.id.highlightAnim)).cancel();
            setTag(R.id.highlightAnim, null);
        }
        // The factor runs from 1 to 0 against the size captured now. The animator is returned
        // unstarted, with its default duration.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new SizeAnimListener(this, getWidth(), getHeight()));
        return animator;
    }
}
