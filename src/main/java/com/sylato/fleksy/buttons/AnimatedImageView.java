package com.sylato.fleksy.buttons;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.sylato.fleksy.utils.KeyboardSettings;
import com.sylato.fleksy.utils.KeyboardUtils;

/**
 * Image view owned by a KeysView that can be shown, hidden, scaled and
 * animated into place.
 */
final class AnimatedImageView extends ImageView {
	// The AnimatorSet is never supposed to be null (but might not be running)
	AnimatorSet animatorSet = new AnimatorSet();
	final KeysView owner;
	private String imageName;

	public AnimatedImageView(KeysView owner, Context context) {
		super(context);
		this.owner = owner;
	}

	/**
	 * Shows or hides the view without animation.
	 */
	public final void setShown(boolean shown) {
		// INVISIBLE rather than GONE, so a hidden view keeps its place in the layout.
		if (shown) {
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same as setShown(boolean), but also resets scale and alpha to default
	 * backing field values directly. Called from the listener when the visibility
	 * animation is finished.
	 */
	public final void resetAndShow(boolean showing) {
		setShown(showing);
		setAlpha(1.0F);
		setScale(1.0F);
	}

	/**
	 * Makes the view visible and scales it up by half of the given amount.
	 * 
	 * @param scale
	 *            extra scale, of which half is added to the default scale
	 */
	public final void showScaled(float scale) {
		// Example: scale 0.4 gives 1.2, and scale 0 leaves the default size.
		setVisibility(View.VISIBLE);
		setScale(1.0F + scale / 2.0F);
	}

	/**
	 * Sets visibility to View.INVISIBLE.
	 */
	public final void hide() {
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Sets scale for both X and Y.
	 * 
	 * @param scale
	 *            scale for both X and Y
	 */
	private void setScale(float scale) {
		setScaleX(scale);
		setScaleY(scale);
	}

	/**
	 * Sets the name of the bitmap to load and loads the drawable automatically. Sets
	 * main image scale type to the default.
	 */
	public final void setImageName(String name) {
		imageName = name;
		reloadBitmap();
	}

	/**
	 * Reloads the bitmap set through setImageName(String). Scale type is set to the
	 * default.
	 */
	public final void reloadBitmap() {
		// imageName is read here, so setImageName must have run for the intended icon to load.
		setImageBitmap(com.sylato.fleksy.utils.KeyboardSettings.getIcon(imageName));
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	/**
	 * Sets visibility according to the given setting, only if no animation is
	 * running and the view is not scaled.
	 * 
	 * @param tmp
	 *            whether the visibility is supposed to be made visible
	 */
	public final void showIfNotAnimating(boolean tmp) {
		// Skipped while an animation runs or the view is still scaled, so it cannot cut short a
		// visibility animation or a showScaled state.
		if (!animatorSet.isRunning() && getScaleX() == 1.0F) setShown(tmp);
	}

	/**
	 * Slides the view back into place, fading it out unless it is shown in
	 * compact mode, and applies the visibility once the animation ends. Below
	 * API 16 the visibility is applied directly.
	 */
	static void animateVisibility(AnimatedImageView view, boolean shown) {
		if (KeyboardUtils.isBelowApi(16)) {
			view.resetAndShow(shown);
		} else {
			// Ending the old set fires its listener now, so the earlier visibility is applied
			// before this one starts.
			view.animatorSet.end();
			view.setVisibility(View.VISIBLE);
			// A fresh set per call keeps listeners from piling up on one set.
			view.animatorSet = new AnimatorSet();
			int duration = KeyboardSettings.isCompact ? 200 : 300;
			if (KeyboardSettings.isCompact) {
				// Compact mode starts slightly enlarged and a quarter of the height up. For
				// example, height 40 starts at -10 and slides to 0.
				view.setScale(1.1F);
				view.setTranslationY(-view.getHeight() * 0.25F);
			}
			ObjectAnimator translation = ObjectAnimator.ofFloat(view, "translationY", new float[] { 0.0F });
			// Showing in compact mode only slides. Every other case also fades from 1 to 0, and
			// the listener restores alpha to 1 when done.
			if (shown && KeyboardSettings.isCompact) {
				view.animatorSet.playTogether(translation);
			} else {
				view.animatorSet.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[] { 1.0F, 0.0F }), translation);
			}
			view.animatorSet.setDuration(duration);
			view.animatorSet.addListener(new VisibilityAnimatorListener(view, shown));
			view.animatorSet.start();
		}
	}
}
