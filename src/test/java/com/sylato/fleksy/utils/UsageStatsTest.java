package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.unlock.Achievement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    private Application app;
    private UserStats stats;

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        app = RuntimeEnvironment.getApplication();
        // As the keyboard service does when it starts
        FLVars.initialize(app, app.getString(R.string.size_l), false, true);
        stats = UserStats.getInstance(app);
    }

    private void engineEvent(String event, int value, int layout, int mode) {
        stats.recordEvent("{\"event\":\"" + event + "\",\"message\":\"" + event + " event\",\"value\":" + value + "}",
                layout, mode, app);
    }

    @Test
    public void engineEventsCountIntoTheStatsFileAndAdvanceTheirBadges() {
        engineEvent("WT", 7, 5, 3);
        engineEvent("SR", 4, 1, 1);
        engineEvent("MISSED_ALL_CHARS", 1, 1, 1);

        SharedPreferences file = app.getSharedPreferences("userStatsList", Context.MODE_PRIVATE);
        assertEquals(7, file.getInt("numOfWT", 0));
        assertEquals(4, file.getInt("numOfSR", 0));
        assertEquals(4, file.getInt("totalNumberOfSwipes", 0));
        assertEquals(1, file.getInt("spacebarinvisible", 0));
        assertEquals(3, file.getInt(app.getString(R.string.size_l), 0));
        assertTrue(file.getBoolean(app.getString(R.string.analytics_sent_first_word_typed_key), false));
        assertEquals(1, stats.getUsedInARow());

        assertEquals(7, Achievement.BRONZE_CARD.getProgress(app));
        assertEquals(7, Achievement.INVISIBLE.getProgress(app));
        assertEquals(4, Achievement.GESTURE_SENSEI.getProgress(app));
        assertEquals(1, Achievement.EYES_FREE.getProgress(app));
        assertEquals(0, Achievement.MINI_ME.getProgress(app));
    }

    @Test
    public void efficiencyIsCappedAndBadInputCountsNothing() {
        stats.setCount("numOfWC_INTERNAL", 10000);
        assertEquals(300.0, stats.getEfficiency(), 0.0);
        stats.setCount("numOfWC_INTERNAL", 100);
        stats.setCount("numOfSB", 50);
        assertEquals(100 * 1.3 / 60 * 100, stats.getEfficiency(), 0.01);

        stats.recordEvent("{\"event\":\"WT\"}", 1, 1, app);
        assertEquals(0, stats.getCount("numOfWT"));
    }
}
