/*
 * Runs the tracker's scan of other installed keyboards when first-run set-up posts it to the main
 * looper, logging before and after.
 */
package com.sylato.fleksy.utils.analytics;

import com.crashlytics.android.Crashlytics;

final class SetupRunnable implements Runnable
{
  private EventTracker tracker;

  SetupRunnable(EventTracker tracker) { this.tracker = tracker; }

  @Override
  public final void run()
  {
    Crashlytics.log("FleksyEventTracker/(setUp()) - ... 23 ...");
    this.tracker.trackOtherKeyboards();
    Crashlytics.log("FleksyEventTracker/(setUp()) - ... 24 ...");
  }
}
