/*
 * Shows short-lived tooltip bubbles and keeps at most one of them reachable through a static
 * field. show hides whatever bubble is current, builds a new BubbleTooltip inside the given parent
 * and starts its fade. The showNearView helpers first look up an anchor view's parent and place
 * the bubble against that anchor. hideCurrent and dismissCurrent hide the current bubble and
 * forget it, and failures while showing are logged through EventTracker instead of being thrown.
 */
package com.sylato.fleksy.utils;

import android.view.View;
import android.view.ViewGroup;

import com.sylato.fleksy.ui.views.widgets.BubbleTooltip;
import com.sylato.fleksy.utils.analytics.EventTracker;

public final class PopupManager
{
	// ===============================================================
	//  Constants
	// ===============================================================

	private static int modeTop = 1;
	private static int modeBottom = 2;
	private static int modeLeft = 3;
	private static int modeRight = 4;
	private static int modeCenter = 5;
	private static int modeFill = 6;

	// ===============================================================
	//  Fields
	// ===============================================================

	private static int longDuration = 4000;
	private static int shortDuration = 2000;
	/**
	 * The one bubble this class can still hide; it is replaced on each show and set to null once
	 * hidden.
	 */
	private static BubbleTooltip popup = null;

	// ===============================================================
	//  Methods
	// ===============================================================

	private static void showNearView(int duration, int position, int xOffset, String message, View nearbyView)
	{
		try
		{
			// A parent that is not a View makes this cast throw, which the catch below logs; a
			// parent that is not a ViewGroup simply shows nothing.
			View viewParent = (View) nearbyView.getParent();
			// The y is the anchor's bottom edge when the position puts the arrow above the bubble,
			// and its top edge otherwise: with top 40 and bottom 100, an arrow-above position
			// gives 100.
			if(viewParent != null && viewParent instanceof ViewGroup)
				PopupManager.show(xOffset, BubbleTooltip.isArrowAbove(position) ? nearbyView.getBottom() : nearbyView.getTop(), position, duration, message, (ViewGroup) viewParent);
		}
		catch (Exception e)
		{
			EventTracker.getInstance(nearbyView.getContext());
			EventTracker.logException(e);
		}
	}
	private static void showNearViewAt(int duration, int position, int x, int y, String message, View nearbyView)
	{
		try
		{
			View viewParent = (View) nearbyView.getParent();
			// This is the same parent lookup as showNearView, except that the caller supplies the
			// exact x and y.
			if(viewParent != null && viewParent instanceof ViewGroup)
				PopupManager.show(x, y, position, duration, message, (ViewGroup) viewParent);
		}
		catch (Exception e)
		{
			EventTracker.getInstance(nearbyView.getContext());
			EventTracker.logException(e);
		}
	}
	/**
	 * The numbers are, in order, the bubble's x and y, its arrow direction and the delay in ms
	 * before it fades.
	 */
	public static void show(int duration, int i, int j, int k, String s, ViewGroup parent)
	{
		// A null message returns before anything is hidden, so the current bubble stays up.
		if(s == null) return;

		try
		{
			// Hiding first keeps a single tracked bubble; otherwise the previous one would stay on
			// screen with no reference left here to hide it.
			PopupManager.hideCurrent(false);
			PopupManager.popup = new BubbleTooltip(parent.getContext(), s, duration, i, j);
			parent.addView(PopupManager.popup);
			PopupManager.popup.showAndFade(k);
		}
		catch(Exception e)
		{
			EventTracker.getInstance(parent.getContext());
			EventTracker.logException(e);
		}
	}
	public static void dismissCurrent()
	{
		PopupManager.hideCurrent(false);
	}
	public static void hideCurrent(boolean stopTransition)
	{
		if(PopupManager.popup != null)
		{
			// Clearing the field after hiding makes repeated calls do nothing until the next show.
			PopupManager.popup.hide(stopTransition);
			PopupManager.popup = null;
		}
    }
}
