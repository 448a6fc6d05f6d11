package com.sylato.fleksy.utils;

import android.content.Context;

import com.sylato.fleksy.utils.analytics.EventTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide register of the trackers that follow app events. The analytics tracker joins it on
 * the first run only.
 */
public final class EventHub {

    private static EventHub instance;
    private final List<EventTracker> listeners = new ArrayList<>();

    private EventHub() {
    }

    public static synchronized EventHub getInstance(Context context) {
        if (instance == null) {
            instance = new EventHub();
        }
        return instance;
    }

    public synchronized void addListener(EventTracker listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EventTracker listener) {
        listeners.remove(listener);
    }
}
