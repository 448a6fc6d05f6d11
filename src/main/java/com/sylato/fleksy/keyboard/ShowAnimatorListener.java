/*
 * Marks the owning KeyboardLayout as shown when an animation ends; the other callbacks do nothing.
 */
package com.sylato.fleksy.keyboard;

import android.animation.Animator;

final class ShowAnimatorListener implements Animator.AnimatorListener {
	final KeyboardLayout owner;

	ShowAnimatorListener(KeyboardLayout layout) {
		owner = layout;
	}

	@Override
	public final void onAnimationCancel(Animator animator) { }

	@Override
	public final void onAnimationRepeat(Animator animator) { }

	@Override
	public final void onAnimationStart(Animator animator) { }

	@Override
	public final void onAnimationEnd(Animator animator) {
		// Android also calls onAnimationEnd after a cancel, so a cut-short show still ends shown.
		owner.setLayoutShown(true);
	}

}
