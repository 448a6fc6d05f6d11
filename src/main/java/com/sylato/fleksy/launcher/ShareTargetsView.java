/*
 * Pulse-dot view that adds four share-target icons and a centered count label on top of the dots.
 * The launcher calls setStep to jump to a step and createStepAnimation to animate to one; both map
 * the step to a dot index through previousIndex. Indices below 2 move the active dot and swap the
 * label's number, while 2 or more pops the icons out and plays the hide animation.
 */
package com.sylato.fleksy.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.sylato.fleksy.extensionbar.FontManager.FontType;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.indicators.PulseDotsView;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.utils.FleksyUtils;

import java.util.ArrayList;

public final class ShareTargetsView extends PulseDotsView {
    /**
     * Fixed at four entries; every loop in this class covers indices 0 to 3.
     */
    private ShareTargetIcon[] icons = new ShareTargetIcon[4];
    private Paint labelPaint;
    /**
     * Package-visible so CountAnimationListener can set its number.
     */
    AutoSizeTextView label;

    public ShareTargetsView(Context context, int activeColor) {
        super(context, activeColor);

        // With these directions and axes the icons slide up, right, down and left, in that order.
        icons[0] = new ShareTargetIcon(this, new ImageView(context), R.drawable.l_gmail, false, "Y");
        icons[1] = new ShareTargetIcon(this, new ImageView(context), R.drawable.l_twitter, true, "X");
        icons[2] = new ShareTargetIcon(this, new ImageView(context), R.drawable.l_fb, true, "Y");
        icons[3] = new ShareTargetIcon(this, new ImageView(context), R.drawable.l_sms, false, "X");

        for (int i = 0; i < 4; i++) {
            ImageView icon = icons[i].getIconView();
            icon.setScaleX(0.f);
            icon.setScaleY(0.f);
            icon.setVisibility(View.INVISIBLE);
            addView(icon);
        }
        
        bringActiveDotToFront(0);
        
        label = new AutoSizeTextView(context);
        label.setAlpha(0);
        label.setGravity(Gravity.CENTER);
        label.setTypeface(FontManager.getInstance(context).getTypeface(FontType.ANDROID));
        label.setTextColor(context.getResources().getColor(R.color.flwhite));
        addView(label);

        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // Every icon sits in the middle cell of a 3 by 3 grid based on the width. For example,
            // a 648-pixel view places each icon from 216 to 432 on both axes.
            int iconSize = getWidth() / 3;

            for (int i = 0; i < 4; i++) {
                ImageView icon = icons[i].getIconView();
                icon.setImageResource(icons[i].getIconResId());
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                icon.layout(iconSize, iconSize, iconSize * 2, iconSize * 2);
            }

            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, FleksyUtils.scaleForDensity(30));
            Rect textBound = new Rect();
            labelPaint = label.getPaint();
            labelPaint.getTextBounds("3", 0, "3".length(), textBound);
            int center = getHeight() / 2;
            // The label box is 1.5 heights of the digit "3", centered vertically; a 40-pixel glyph
            // gives center minus 30 to center plus 30.
            int textSize = textBound.height() * 3 / 4;
            label.layout(0, center - textSize, getWidth(), center + textSize);
        }
    }

    /**
     * Returns every icon to the center at zero scale and makes it invisible, undoing any entry
     * animation.
     */
    public final void resetIcons() {
        for (int i = 0; i < 4; i++) {
            ImageView icon = icons[i].getIconView();
            icon.setTranslationX(0.0f);
            icon.setTranslationY(0.0f);
            icon.setScaleX(0.0f);
            icon.setScaleY(0.0f);
            icon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Step 3 gives index 2 and passes -1 to setDotScales, step 2 passes 1, and steps 0 and 1 pass
     * 0. The icons are reset in every case.
     */
    public final void setStep(int step) {
        int index = previousIndex(step);
        setDotScales(index >= 2 ? -1 : index);
        resetIcons();
    }
    
    public final AnimatorSet createStepAnimation(int step) {
    	int previousIndex = previousIndex(step);
        AnimatorSet shareViewAnimator = new AnimatorSet();
        
        // From index 2 on, the four icon entries and the hide animation play together.
        if (previousIndex >= 2) {
            // Animate the icons out together with the hiding animation
            ArrayList animators = new ArrayList();
            for (int i = 0; i < 4; i++) {
                animators.add(icons[i].createEntryAnimation(i));
            }
            animators.add(createHideAnimator());
            shareViewAnimator.playTogether((AnimatorSet[]) animators.toArray(new AnimatorSet[animators.size()]));
        } else {
            Animator activeAnimator = createActiveAnimator(previousIndex);
            
        	// Fade the count text out and back in with the new value
            AnimatorSet textAnimatorSet = new AnimatorSet();
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(label, View.ALPHA, 0);
            // When the fade-out ends, the label is set to previousIndex + 1, so step 2 shows "2".
            // Fade-out and fade-in take 500 ms each.
            fadeOut.addListener(new CountAnimationListener(this, previousIndex + 1));
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(label, View.ALPHA, 1);
            textAnimatorSet.playSequentially(fadeOut, fadeIn);
            textAnimatorSet.setDuration(500);
            
            shareViewAnimator.playTogether(activeAnimator, textAnimatorSet);
        }
        
        
        return shareViewAnimator;        
        
    }

    /**
     * Turns a step into a zero-based index, clamped at 0, so steps 0 and 1 both map to 0.
     */
    private static int previousIndex(int step) {
        int index = step - 1;
        return index < 0 ? 0 : index;
    }
}
