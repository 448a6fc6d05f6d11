/*
 * Draws a small white rounded tooltip with a drop shadow, a single text string and an optional
 * triangular arrow, placed near a given point. The constructor measures the text, clamps the x
 * position to the screen width and sizes the view from the text bounds plus padding. onSizeChanged
 * then builds the bubble path from the final size, and onDraw fills that path and draws the text
 * on top. showAndFade fades the tooltip in, holds it, fades it out and removes it from its parent,
 * and hide cuts that sequence short. Directions 2, 4 and 6 place the bubble above y, 1, 3 and 5
 * put the arrow on the top edge, and 5 and 6 draw no arrow.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import android.support.v7.appcompat.R;
import com.sylato.fleksy.ui.drawables.TextDrawable;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;

public final class BubbleTooltip extends View {
    /**
     * The corner radius is also used in onSizeChanged to keep the arrow off the rounded corners.
     */
    private final float cornerRadius = FleksyUtils.dpToPx(3);
    private TextDrawable label;
    private Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bubbleBounds = new RectF();
    private Path bubblePath = new Path();
    /**
     * The arrow centre in this view's x coordinates: the raw x for directions 1 and 2, half the
     * text width for 3 to 6.
     */
    private int arrowX = 0;
    private int direction = 1;
    private ObjectAnimator fadeInAnimator;
    private ObjectAnimator fadeOutAnimator;
    private int spareValueA;
    private int spareValueB;
    private int spareValueC;

    public BubbleTooltip(Context context, String text, int x, int y, int direction) {
        super(context);
        // Starts fully transparent; showAndFade brings it in.
        setAlpha(0.0f);
        setFocusable(true);
        // Uses a software layer so the shadow layer set below is drawn under the filled path as
        // well as under text.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        bubblePaint.setStyle(Paint.Style.FILL);
        // -1 is opaque white.
        bubblePaint.setColor(-1);
        bubblePaint.setShadowLayer(5.0f, 0.0f, 2.0f, Color.argb(100, 0, 0, 0));
        FleksyUtils.setPaddingDp(this, 3, 10, 3, 10);
        float textSizePx = getResources().getDimension(R.dimen.abc_text_size_medium_material);
        int color = getResources().getColor(R.color.abc_primary_text_material_light);
        this.label = new TextDrawable(color, text, textSizePx, null);
        this.label.enableIncludePadding(true);
        // These unpadded text bounds set the view size and the placement below.
        Rect bounds = this.label.updateBounds();
        // Single-line text is moved down by the top padding so it sits inside the bubble.
        if (!this.label.isMultiline()) {
            Rect copy = this.label.copyBounds();
            copy.top += getPaddingTop();
            copy.bottom += getPaddingTop();
            this.label.setBounds(copy.left, copy.top, copy.right, copy.bottom);
        }
        int width = bounds.width();
        int height = bounds.height();
        this.arrowX = x;
        this.direction = direction;
        switch (direction) {
            case 4:
            case 6:
                // Directions 4 and 6 centre the arrow and then fall through to the above-the-point
                // placement of case 2.
                this.arrowX = width / 2;
            case 2:
                // The left edge is centred on x but kept on screen. With a 1080 px screen and a
                // width of 200, x = 50 gives 0 and x = 1050 gives 880.
                setX((float) Math.min(DeviceUtils.getScreenWidth(getContext()) - width, Math.max(0, x - width / 2)));
                // The bubble is lifted by its full padded height so that its bottom edge sits at
                // y.
                setY((float) (y - ((getPaddingBottom() + height) + getPaddingTop())));
                break;
            case 3:
            case 5:
                this.arrowX = width / 2;
            default:
                setX((float) Math.min(DeviceUtils.getScreenWidth(getContext()) - width, Math.max(0, x - width / 2)));
                setY((float) y);
                break;
        }
        setLayoutParams(new RelativeLayout.LayoutParams((width + getPaddingLeft()) + getPaddingRight(), (height + getPaddingTop()) + getPaddingBottom()));
        invalidate();
        // Tag built from the text and the point, for example "Hi" at 10, 20 gives "Hi1020".
        setTag(text + x + y);
    }

    /**
     * True for directions 1, 3 and 5, whose arrow points up from the top edge.
     */
    public static boolean isArrowAbove(int direction) {
        switch (direction) {
            case 1:
            case 3:
            case 5:
                return true;
            default:
                return false;
        }
    }

    public final void showAndFade(int delay) {
        this.fadeOutAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[]{0.0f});
        this.fadeOutAnimator.setDuration(750);
        // The delay is how long the tooltip stays fully visible after fading in.
        this.fadeOutAnimator.setStartDelay(delay);
        final BubbleTooltip tooltip = this;
        this.fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            public final void onAnimationStart(Animator animation) {
            }

            // Removing the view both when the fade ends and when it is cancelled ensures a
            // finished or aborted fade-out leaves no invisible view behind.
            public final void onAnimationEnd(Animator animation) {
                ViewParent parent = tooltip.getParent();
                if (parent != null && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(tooltip);
                }
            }

            public final void onAnimationCancel(Animator animation) {
                ViewParent parent = tooltip.getParent();
                if (parent != null && (parent instanceof ViewGroup)) {
                    ((ViewGroup) parent).removeView(tooltip);
                }
            }

            public final void onAnimationRepeat(Animator animation) {
            }
        });
        this.fadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[]{1.0f});
        this.fadeInAnimator.setDuration(250);
        final BubbleTooltip tooltip1 = tooltip;
        this.fadeInAnimator.addListener(new Animator.AnimatorListener() {
            // A cancelled animator also reports its end, so this flag stops the fade-out from
            // starting after hide cancels the fade-in.
            private boolean cancelled = false;

            public final void onAnimationStart(Animator animation) {
            }

            public final void onAnimationEnd(Animator animation) {
                if (!this.cancelled) {
                    tooltip1.fadeOutAnimator.start();
                }
            }

            public final void onAnimationCancel(Animator animation) {
                this.cancelled = true;
            }

            public final void onAnimationRepeat(Animator animation) {
            }
        });
        this.fadeInAnimator.start();
    }

    /**
     * Does nothing before showAndFade has run. When instant is true, ending the fade-out jumps to
     * alpha 0 and triggers its removal listener.
     */
    public final void hide(boolean instant) {
        if (this.fadeInAnimator != null) {
            this.fadeInAnimator.cancel();
        }
        if (this.fadeOutAnimator != null) {
            this.fadeOutAnimator.setStartDelay(0);
            if (instant) {
                this.fadeOutAnimator.end();
            } else if (!this.fadeOutAnimator.isRunning()) {
                this.fadeOutAnimator.start();
            }
        }
    }

    /**
     * Repeats the constructor's placement for a new point, size and direction.
     */
    private void layoutBubble(int x, int y, int width, int height, int direction) {
        this.arrowX = x;
        this.direction = direction;
        switch (direction) {
            case 4:
            case 6:
                this.arrowX = width / 2;
            case 2:
                setX((float) Math.min(DeviceUtils.getScreenWidth(getContext()) - width, Math.max(0, x - width / 2)));
                setY((float) (y - ((getPaddingBottom() + height) + getPaddingTop())));
                break;
            case 3:
            case 5:
                this.arrowX = width / 2;
            default:
                setX((float) Math.min(DeviceUtils.getScreenWidth(getContext()) - width, Math.max(0, x - width / 2)));
                setY((float) y);
                break;
        }
        setLayoutParams(new RelativeLayout.LayoutParams((getPaddingLeft() + width) + getPaddingRight(), (getPaddingTop() + height) + getPaddingBottom()));
        invalidate();
    }

    /**
     * Rebuilds the label the same way the constructor does and returns its unpadded bounds.
     */
    private Rect measureText(String text) {
        float textSizePx = getResources().getDimension(R.dimen.abc_text_size_medium_material);
        int color = getResources().getColor(R.color.abc_primary_text_material_light);
        this.label = new TextDrawable(color, text, textSizePx, null);
        this.label.enableIncludePadding(true);
        Rect bounds = this.label.updateBounds();
        if (!this.label.isMultiline()) {
            Rect copy = this.label.copyBounds();
            copy.top += getPaddingTop();
            copy.bottom += getPaddingTop();
            this.label.setBounds(copy.left, copy.top, copy.right, copy.bottom);
        }
        return bounds;
    }

    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        float anchorY;
        super.onSizeChanged(w, h, oldw, oldh);
        // The bubble is inset 3dp from each side and 7dp from top and bottom, which leaves room
        // for the 7dp arrow and the shadow. At density 2 and w = 200 this gives left 6 and right
        // 194.
        this.bubbleBounds.set((float) ((int) FleksyUtils.dpToPx(3)), (float) ((int) FleksyUtils.dpToPx(7)), (float) (w - ((int) FleksyUtils.dpToPx(3))), (float) (h - ((int) FleksyUtils.dpToPx(7))));
        this.bubblePath.rewind();
        if (!(this.direction == 6 || this.direction == 5)) {
            if (isArrowAbove(this.direction)) {
                anchorY = this.bubbleBounds.top;
            } else {
                anchorY = this.bubbleBounds.bottom;
            }
            boolean overflowed = false;
            // The arrow centre is kept at least the corner radius plus 7dp from the left edge.
            float arrowMinX = Math.max(this.bubbleBounds.left + this.cornerRadius + FleksyUtils.dpToPx(7), (float) this.arrowX);
            if (arrowMinX > ((float) w)) {
                overflowed = true;
            }
            // When the arrow x lies beyond the view, its distance from the right screen edge is
            // mapped onto the view's right edge. With a 1080 px screen, w = 200 and arrowX = 1050,
            // this gives 200 - 30 = 170, which is under the right limit of 194 - 6 - 14 = 174 at
            // density 2.
            arrowMinX = Math.min((this.bubbleBounds.right - this.cornerRadius) - FleksyUtils.dpToPx(7), overflowed ? ((float) w) - (((float) DeviceUtils.getScreenWidth(getContext())) - arrowMinX) : arrowMinX);
            // The tip points up for top arrows and down for bottom ones.
            float arrowTipOffset = isArrowAbove(this.direction) ? (-FleksyUtils.dpToPx(7)) : FleksyUtils.dpToPx(7);
            this.bubblePath.moveTo(arrowMinX, anchorY + arrowTipOffset);
            this.bubblePath.lineTo(FleksyUtils.dpToPx(7) + arrowMinX, anchorY);
            this.bubblePath.lineTo(arrowMinX - FleksyUtils.dpToPx(7), anchorY);
            this.bubblePath.close();
        }
        // The arrow and the rounded rect share one path, so a single fill draws both with one
        // continuous shadow.
        this.bubblePath.addRoundRect(this.bubbleBounds, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
    }

    protected final void onDraw(Canvas canvas) {
        // The path is drawn first so the text sits on top of the bubble.
        canvas.drawPath(this.bubblePath, this.bubblePaint);
        this.label.draw(canvas);
    }
}
