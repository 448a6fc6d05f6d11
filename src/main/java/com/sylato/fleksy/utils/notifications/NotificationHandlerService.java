/*
 * Runs on a worker thread when an intent with notificationAction arrives. It fires the wrapped
 * PendingIntent, removes the notification by its id, and closes system dialogs. If the intent also
 * flags an achievement share and names an achievement key, it records a share event and queues
 * delayed unlock checks through ShareHandlerService. Any sender must fill in the three public
 * static keys.
 */
package com.sylato.fleksy.utils.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

/**
 * This class is instantiated when a user taps a notification on behalf of the notification manager
 */
public class NotificationHandlerService extends IntentService {
    public static String notificationAction = "com.sylato.fleksy.notification_broadcast";
    public static String realIntentKey = "real_intent_key";
    public static String notificationIdKey = "notification_id_key";

    public NotificationHandlerService() {
        super("NotificationHandlerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (notificationAction.equals(intent.getAction())) {
            // -1 is the fallback when no id was put in the intent, and cancel is then called with
            // -1.
            int notificationID = intent.getIntExtra(notificationIdKey, -1);
            PendingIntent realIntent = intent.getParcelableExtra(realIntentKey);
            try {
                realIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationID);
            // Closing system dialogs collapses the notification panel, so the activity the
            // PendingIntent started is visible.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            if (intent.getBooleanExtra("com.sylato.fleksy.achievementfactory.achievement.share.intent", false) && intent.hasExtra("com.sylato.fleksy.achievementfactory.achievement.share.intent.achievement.key")) {
                Achievement earned = AchievementUtils.findAchievement(this, intent.getStringExtra("com.sylato.fleksy.achievementfactory.achievement.share.intent.achievement.key"));

                if (earned != null) {
                    EventTracker.getInstance(this).trackEventWithStringProperty(R.string.analytics_event_shared,
                            R.string.analytics_event_prop_badge, earned.name());
                    // Each share whose key resolves to an achievement queues the
                    // sharing-achievement check. The master achievement also queues the evangelist
                    // check.
                    ShareHandlerService.startShareService(this, Achievement.SOCIAL_BUTTERFLY);

                    if (earned.equals(Achievement.FLEKSY_MASTER)) {
                        ShareHandlerService.startShareService(this, Achievement.EVANGELIST);
                    }
                }
            }
        }
    }
}
