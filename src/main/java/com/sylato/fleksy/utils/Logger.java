/*
 * Static logging helpers over android.util.Log. The wtf methods report at the terrible-failure
 * level only while the static enabled flag is true. wtfForClass tags entries with the class's
 * simple name, and the other two use a fixed tag. logElapsedSince ignores the flag, logs at ASSERT
 * level tagged with the full class name, and returns a fresh nanoTime, so its calls can be chained
 * to time consecutive steps.
 */
package com.sylato.fleksy.utils;

import android.util.Log;

import com.sylato.fleksy.api.LoggerBase;

public final class Logger extends LoggerBase {

    /**
     * Public and mutable, so any caller can silence the wtf methods at runtime; logElapsedSince
     * does not consult it.
     */
    public static boolean enabled = true;

    @Deprecated
    public static void debugLegacy(final String tag, final String msg) {
    }

    @Deprecated
    public static void infoLegacy(final String tag, final String msg) {
    }

    @Deprecated
    public static void warnLegacy(final String tag, final String msg) {
    }

    @Deprecated
    private static void verboseLegacy(final String tag, final String msg) {
    }

    @Deprecated
    public static void errorLegacy(final String tag, final String msg) {
    }

    public static void traceStart(final Class<?> source, String message) {
        if (source == null) {
            return;
        }
        String tag = source.getSimpleName();
    }

    public static void traceEnd(final Class<?> source, final String message) {
        if (source == null) {
            return;
        }
        String tag = source.getSimpleName();
    }

    public static void traceCall(final Class<?> source, String message) {
        if (source == null) {
            return;
        }
        String tag = source.getSimpleName();
    }

    public static void traceStep(final Class<?> source, String message) {
        if (source == null) {
            return;
        }
        final String tag = source.getSimpleName();
    }

    public static void traceState(final Class<?> source, String message) {
        if (source == null) {
            return;
        }
        final String tag = source.getSimpleName();
    }

    public static void wtfForClass(final Class<?> cls, final String comment, final Throwable ex) {

        // A null class returns before logging, just as the trace methods do.
        if (cls == null || !enabled) {
            return;
        }

        final String tag = cls.getSimpleName();

        Log.wtf(tag, comment, ex);
    }

    public static void wtf(final String comment, final Throwable ex) {

        if (!enabled) {
            return;
        }

        final String tag = "FLOG";

        Log.wtf(tag, comment, ex);
    }
	public static void wtfThrowable(final Throwable ex) {

		if (!enabled) {
			return;
		}

		final String tag = "FLOG";

		Log.wtf(tag, ex);
	}
	//Shorthand for elapsed time logging
	public static long logElapsedSince(final Class<?> source, final long nanoTimeStart, String label) {
		long timeNow = System.nanoTime();
		// Dividing nanoseconds by one million gives milliseconds as a float, e.g. 2,500,000 ns
		// prints as 2.5.
		float elapsedMilli = (timeNow-nanoTimeStart)/(1.0f * 1000000);
		label += " took [" + elapsedMilli + "]ms";
		// source must be non-null, because getName is called on it without a check.
		Log.println(Log.ASSERT, source.getName(), label);
		// Returns a new reading rather than timeNow, so the time spent logging is left out of the
		// next interval measured from it.
		return System.nanoTime();
	}
	
}
