/*
 * Marks the owning KeyboardLayout as not shown when an animation ends; the other callbacks do
 * nothing.
 */
package com.sylato.fleksy.keyboard;

import android.animation.Animator;

final class HideAnimatorListener implements Animator.AnimatorListener {
	final KeyboardLayout owner;

	HideAnimatorListener(KeyboardLayout layout) {
		this.owner = layout;
	}

	@Override
	public final void onAnimationCancel(Animator animator) { }

	@Override
	public final void onAnimationRepeat(Animator animator) { }

	@Override
	public final void onAnimationStart(Animator animator) { }

	@Override
	public final void onAnimationEnd(Animator animator) {
		// Android also calls onAnimationEnd after a cancel, so a cut-short hide still ends hidden.
		owner.setLayoutShown(false);
	}

}
