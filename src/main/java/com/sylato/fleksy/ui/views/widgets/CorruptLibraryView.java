/*
 * A panel with a vertical gradient, a centered error message and a reinstall button. Touches on
 * the button swap its background between a normal and a pressed drawable. Lifting the finger
 * records an analytics event and opens a store page, picked by PackageVariants. updateHeight sizes
 * the panel from the keyboard height for use inside a FrameLayout.
 */
package com.sylato.fleksy.ui.views.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylato.variants.PackageVariants;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.drawables.ButtonBackgroundDrawable;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

public final class CorruptLibraryView extends LinearLayout implements View.OnTouchListener {

    private int[] gradientColors;
    private RectF bounds;
    private Paint gradientPaint;
    private Button reinstallButton;
    private ButtonBackgroundDrawable pressedBackground;
    private ButtonBackgroundDrawable normalBackground;

    public CorruptLibraryView(Context context) {
        super(context);
        this.bounds = new RectF();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.gradientPaint = new Paint(1);
        // A LinearLayout normally skips onDraw; clearing this flag lets the gradient be painted.
        this.setWillNotDraw(false);
        this.setGravity(Gravity.CENTER);
        this.setOrientation(VERTICAL);
        // Gradient colors run top to bottom, in this order.
        this.gradientColors = new int[]{context.getResources().getColor(R.color.blue_home), context.getResources().getColor(R.color.blue_curtain)};
        TextView errorMessage = new TextView(context);
        errorMessage.setGravity(Gravity.CENTER);
        errorMessage.setPadding(0, 0, 0, (int) FleksyUtils.dpToPx(5));
        errorMessage.setTextColor(context.getResources().getColor(R.color.flwhite));
        errorMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(com.mixpanel.android.R.dimen.abc_text_size_small_material));
        errorMessage.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        errorMessage.setText(R.string.corruptLibrary);
        this.addView(errorMessage);
        this.reinstallButton = new Button(context);
        this.reinstallButton.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
        this.reinstallButton.setText(R.string.reinstallFleksy);
        this.reinstallButton.setTextColor(context.getResources().getColor(R.color.flwhite));
        // The button is at least a third of the screen width.
        this.reinstallButton.setMinimumWidth(DeviceUtils.getScreenWidth(context) / 3);
        this.reinstallButton.setGravity(Gravity.CENTER);
        // The touch listener returns true, so the button's own touch handling never receives these
        // events, and press feedback and the click action come only from onTouch.
        this.reinstallButton.setOnTouchListener(this);
        this.normalBackground = new ButtonBackgroundDrawable();
        this.normalBackground.setFillColor(context.getResources().getColor(R.color.dark_home));
        this.pressedBackground = new ButtonBackgroundDrawable();
        this.pressedBackground.setFillColor(context.getResources().getColor(R.color.dark_shade));
        this.reinstallButton.setBackgroundDrawable(this.normalBackground);
        this.addView(this.reinstallButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Height is max_keyboard_height, times 0.75 in landscape; a 300px dimension gives 225px. Width
     * -1 is MATCH_PARENT, and the params are FrameLayout params, so the parent must be a
     * FrameLayout.
     */
    public final void updateHeight() {
        float f = 1.0F;
        float defaultHeight = this.getContext().getResources().getDimension(R.dimen.max_keyboard_height);
        if (DeviceUtils.isLandscape()) {
            f = 0.75F;
        }

        int targetHeight = (int) (f * defaultHeight);
        this.setLayoutParams(new FrameLayout.LayoutParams(-1, targetHeight));
    }

    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw reads these bounds, so the gradient always spans the current size.
        this.bounds.set(0.0F, 0.0F, (float) w, (float) h);
    }

    protected final void onDraw(Canvas canvas) {
        // The shader is rebuilt on each draw from the current bounds. Both x coordinates are 0, so
        // the gradient is purely vertical and clamps beyond its ends.
        this.gradientPaint.setShader(new LinearGradient(0.0F, this.bounds.top, 0.0F, this.bounds.bottom, this.gradientColors, (float[]) null, Shader.TileMode.CLAMP));
        canvas.drawRect(this.bounds, this.gradientPaint);
        // The gradient is painted first, beneath whatever super.onDraw and the child views draw.
        super.onDraw(canvas);
    }

    public final boolean onTouch(View v, MotionEvent event) {
        // Masked action codes: 0 is DOWN, 1 is UP, 2 is MOVE and 3 is CANCEL.
        switch (event.getActionMasked()) {
            case 0:
                this.reinstallButton.setBackgroundDrawable(this.pressedBackground);
                break;
            // An UP restores the normal background and acts on every lift, even one outside the
            // button's area.
            case 1:
                this.reinstallButton.setBackgroundDrawable(this.normalBackground);
                EventTracker.getInstance(this.getContext()).trackNamedEvent("Clicked Reinstall button");
                // Non-main packages open the device store page; the main package opens the
                // keyboard store page.
                if (PackageVariants.isNotMainPackage(this.getContext()))
                    FleksyUtils.openStoreForDevice(this.getContext(), "");
                else
                    FleksyUtils.openKeyboardStore(this.getContext(), "");
                break;
            // A cancel restores the normal background without tracking or opening a store, then
            // falls through to the break.
            case 3:
                this.reinstallButton.setBackgroundDrawable(this.normalBackground);
            case 2:
            default:
                break;
        }
        // Consumes every event, including MOVE, so the gesture keeps arriving here through to UP
        // or CANCEL.
        return true;
    }
}
