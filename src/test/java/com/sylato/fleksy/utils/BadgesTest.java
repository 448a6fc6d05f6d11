package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.BadgesStatsActivity;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.notifications.ShareIntentChooser;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.utils.unlock.AchievementUtils.AchievementState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BadgesTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void progressUpToTheThresholdUnlocksAndPostsANotificationThatOpensTheBadges() {
        int goal = Achievement.LOYALTY.getAchievement().getThreshold();
        AchievementUtils.showUnlock(app, Achievement.LOYALTY, goal - 1);
        assertEquals(goal - 1, Achievement.LOYALTY.getProgress(app));
        assertFalse(AchievementUtils.isUnlocked(app, Achievement.LOYALTY));
        assertNull(shadowOf(notifications).getNotification(546348));

        AchievementUtils.showUnlock(app, Achievement.LOYALTY, 1, true);
        assertTrue(AchievementUtils.isUnlocked(app, Achievement.LOYALTY));
        assertTrue(AchievementUtils.getAchievementsByState(app, AchievementState.UNLOCKED).contains(Achievement.LOYALTY));
        assertEquals(1, Achievement.META.getProgress(app));

        Notification posted = shadowOf(notifications).getNotification(546348);
        assertNotNull(posted);
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(BadgesStatsActivity.class.getName(),
                opens.getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name"));
        Intent shares = shadowOf(posted.actions[0].actionIntent).getSavedIntent();
        assertEquals(ShareIntentChooser.class.getName(), shares.getComponent().getClassName());

        // An unlocked badge takes no more progress and counts once for META
        AchievementUtils.showUnlock(app, Achievement.LOYALTY, 1, true);
        assertEquals(goal, Achievement.LOYALTY.getProgress(app));
        assertEquals(1, Achievement.META.getProgress(app));
    }

    @Test
    public void mutedNotificationsStillUnlockAndHiddenBadgesShowOnlyOnceUnlocked() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.mute_achievement_notifications_key), false).commit();
        assertFalse(AchievementUtils.getAchievementsByState(app).contains(Achievement.ANNIVERSARY));

        AchievementUtils.showUnlock(app, Achievement.ANNIVERSARY);

        assertTrue(AchievementUtils.isUnlocked(app, Achievement.ANNIVERSARY));
        assertTrue(AchievementUtils.getAchievementsByState(app).contains(Achievement.ANNIVERSARY));
        assertNull(shadowOf(notifications).getNotification(546348));
        assertEquals(Achievement.ANNIVERSARY, AchievementUtils.findAchievement(app, app.getString(R.string.badge_anniversary)));
    }
}
