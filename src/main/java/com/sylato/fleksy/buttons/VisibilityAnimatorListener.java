package com.sylato.fleksy.buttons;

import android.animation.Animator;

/**
 * Applies a visibility to an AnimatedImageView once its animation has ended.
 */
final class VisibilityAnimatorListener implements Animator.AnimatorListener {
	// The view shown or hidden once the animation is finished
	final AnimatedImageView view;
	// The flag applied to the view once animation is finished
	private final boolean shown;

	/**
	 * @param view the view to show/hide
	 * @param shown visibility state for the view
	 */
	VisibilityAnimatorListener(AnimatedImageView view, boolean shown) {
		this.view = view;
		this.shown = shown;
	}

	@Override
	public final void onAnimationRepeat(Animator animator) { }

	@Override
	public final void onAnimationStart(Animator animator) { }

	/**
	 * Left empty because an Animator also calls onAnimationEnd after a cancel, so the visibility
	 * is still applied.
	 */
	@Override
	public final void onAnimationCancel(Animator animator) { }

	/**
	 * Applies the visibility value.
	 */
	@Override
	public final void onAnimationEnd(Animator animation) {
		// Restores alpha and scale along with visibility, undoing what animateVisibility changed.
		view.resetAndShow(shown);
	}

}
