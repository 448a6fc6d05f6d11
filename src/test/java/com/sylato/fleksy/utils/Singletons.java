package com.sylato.fleksy.utils;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new Application but keeps static fields: the app's singletons
 * are dropped before each test so they are built again on the new Application.
 */
final class Singletons {

    static void reset(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static void resetAll() throws Exception {
        reset(com.sylato.fleksy.utils.analytics.EventTracker.class, InstallDate.class, TrialManager.class,
                UserStats.class, EventHub.class);
    }
}
