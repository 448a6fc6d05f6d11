/*
 * A small white speech-bubble tooltip with a shadow, a text label and a triangular arrow pointing
 * at an anchor point. The constructor measures the text, sizes the view to fit it plus padding,
 * and centers it horizontally on the anchor, clamped to the screen, either below or above the
 * anchor depending on placement. showThenFadeOut runs the show sequence: FadeInRunnable raises the
 * alpha to 1, FadeInEndListener waits the given time on handler, FadeOutRunnable starts
 * fadeAnimator, and RemoveViewListener detaches the view afterwards. startFadeOut skips the wait.
 */
package com.sylato.fleksy.settings.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.TextLabel;
import com.sylato.fleksy.utils.AppUtils;
import com.sylato.fleksy.utils.DeviceInfo;

public final class TooltipView extends View {

    private final float cornerRadius = AppUtils.dpToPx(3);
    /**
     * Created by showThenFadeOut; both startFadeOut and FadeOutRunnable need it to exist.
     */
    ObjectAnimator fadeAnimator;
    /**
     * Holds the pending delayed fade-out, so startFadeOut can cancel it.
     */
    Handler handler = new Handler();
    private Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF bubbleRect = new RectF();
    private TextLabel textDrawable;
    private Path arrowPath = new Path();
    private int arrowX = 0;
    /**
     * Placements 1 and 3 put the bubble below the anchor with the arrow on its top edge.
     * Placements 2 and 4 put it above, with the arrow on the bottom. Placements 3 and 4 also
     * center the arrow.
     */
    private int placement = 1;

    public TooltipView(Context context, String text, int x, int y, int pl) {
        super(context);

        // Starts fully transparent, and FadeInRunnable later animates the alpha to 1.
        setAlpha(0);
        setFocusable(true);
        // A software layer is needed for the bubble paint's shadow layer to render on the path.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        bubblePaint.setStyle(Paint.Style.FILL);
        bubblePaint.setColor(Color.WHITE);
        bubblePaint.setShadowLayer(5f, 0.0f, 2f, Color.argb(100, 0, 0, 0));

        AppUtils.setPaddingDp(this, 3, 10, 3, 10);
        float textSize = getResources().getDimension(R.dimen.abc_text_size_medium_material);
        int textColor = getResources().getColor(R.color.abc_primary_text_material_light);
        textDrawable = new TextLabel(textColor, text, textSize, null);
        textDrawable.setExtraSpacing(true);
        // measure returns the text width and height at indices 0 and 1.
        int[] textSize2 = textDrawable.measure();

        // Single-line text is shifted down by the top padding; multi-line text keeps its measured
        // bounds.
        if (!textDrawable.isMultiLine()) {
            Rect textRect = textDrawable.copyBounds();
            textDrawable.setBounds(textRect.left, textRect.top + getPaddingTop(), textRect.right, textRect.bottom + getPaddingTop());
        }

        int width = textSize2[0];
        int height = textSize2[1];
        arrowX = x;
        placement = pl;

        switch (placement) {
            case 1:
            default:
                // Centers the bubble on x, then clamps it to the screen. With width 200 and screen
                // 1080: x=50 gives max(0,-50)=0, and x=1050 gives min(880,950)=880.
                setX(Math.min(DeviceInfo.getScreenWidth(getContext()) - width, Math.max(0, x - width/2)));
                setY(y);
                break;
            case 2:
                setX(Math.min(DeviceInfo.getScreenWidth(getContext()) - width, Math.max(0, x - width/2)));
                // Moves up by the full height including padding, so the bubble's bottom edge sits
                // at y.
                setY(y - (getPaddingTop() + height + getPaddingBottom()));
                break;
            case 3:
                // The arrow is centered on the bubble instead of pointing at x.
                arrowX = width/2;
                setX(Math.min(DeviceInfo.getScreenWidth(getContext()) - width, Math.max(0, x - width/2)));
                setY(y);
                break;
            case 4:
                arrowX = width/2;
                setX(Math.min(DeviceInfo.getScreenWidth(getContext()) - width, Math.max(0, x - width/2)));
                setY(y - (getPaddingTop() + height + getPaddingBottom()));
                break;
        }

        setLayoutParams(new RelativeLayout.LayoutParams(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom()));
        invalidate();
        // Tooltips with the same text at the same point get equal tags.
        setTag(text + x + y);
    }

    public static boolean isArrowAtBottom(int placement) {
        // True for every placement except 2 and 4. onSizeChanged then draws the arrow on the
        // bubble's top edge, pointing up.
        return placement != 2 && placement != 4;
    }

    public final void showThenFadeOut(int time, ViewGroup viewGroup) {
        fadeAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
        fadeAnimator.setDuration(750);
        fadeAnimator.addListener(new RemoveViewListener(this, viewGroup, this));
        // post defers the fade-in to a later turn of this view's message queue.
        post(new FadeInRunnable(this, this, time));
    }

    public final void startFadeOut() {
        // Removes every pending message on this handler, including the delayed fade-out, so it
        // cannot restart the animator later.
        handler.removeCallbacksAndMessages(null);
        fadeAnimator.start();
    }

    @Override
    protected final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        // The bubble is inset 3 dp at the sides and 7 dp at the top and bottom, which leaves 7 dp
        // outside it for the arrow tip.
        bubbleRect.set((int) AppUtils.dpToPx(3), (int) AppUtils.dpToPx(7), i - ((int) AppUtils.dpToPx(3)), i2 - ((int) AppUtils.dpToPx(7)));
        arrowPath.rewind();
        float top = isArrowAtBottom(placement) ? bubbleRect.top : bubbleRect.bottom;
        // The arrow center is clamped to stay the corner radius plus 7 dp inside the bubble's
        // sides, so the arrow's 14 dp base never reaches a rounded corner.
        float min = Math.min(bubbleRect.right - cornerRadius - AppUtils.dpToPx(7), Math.max(bubbleRect.left + cornerRadius + AppUtils.dpToPx(7), arrowX));
        // The tip lies 7 dp beyond the chosen edge, and the base spans 7 dp to each side of it
        // along that edge.
        arrowPath.moveTo(min, isArrowAtBottom(placement) ? top - AppUtils.dpToPx(7) : top + AppUtils.dpToPx(7));
        arrowPath.lineTo(min + AppUtils.dpToPx(7), top);
        arrowPath.lineTo(min - AppUtils.dpToPx(7), top);
        arrowPath.close();
        // Arrow and bubble share one path, so a single drawPath fills both with one continuous
        // shadow.
        arrowPath.addRoundRect(bubbleRect, cornerRadius, cornerRadius, Path.Direction.CW);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawPath(arrowPath, bubblePaint);
        textDrawable.draw(canvas);
    }
}
