/*
 * Checks one share-related achievement in a background IntentService. startShareService packs the
 * achievement's identifier string into an intent with shareAction. After sleeping ten seconds,
 * onHandleIntent compares that string with the identifiers of four known achievements and shows
 * the unlock for the first match. Intents with another action, no key, or an unknown identifier do
 * nothing.
 */
package com.sylato.fleksy.utils.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

/**
 * Checks the share-related achievements after a short delay.
 */
public class ShareHandlerService extends IntentService {

    private static String shareAction = "com.sylato.fleksy.share_broadcast";
    private static String achievementKey = "com.sylato.fleksy.achievement.key";

    public ShareHandlerService() {
        super("ShareHandlerService");
    }

    public static void startShareService(Context context, Achievement achievement) {
        Intent intent = new Intent();
        intent.setClass(context, ShareHandlerService.class);
        intent.setAction(shareAction);
        // The extra holds the resolved string resource rather than the enum, so the handler
        // matches it against getString of each identifier id.
        intent.putExtra(achievementKey, context.getString(achievement.getIdentifierId()));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ShareHandlerService.shareAction.equals(intent.getAction())) {

            // wait
            try {
                // 1000 * 10 ms is 10 s. An IntentService handles intents one at a time, so each
                // queued check waits in turn. An interrupt only ends the wait early.
                Thread.sleep(1000 * 10);
            } catch (InterruptedException ignore) {
            }

            String achievementString = intent.getStringExtra(achievementKey);
            if (null != achievementString) {
                if (achievementString.equals(this.getString(Achievement.FLEKSY_BIRD.getIdentifierId()))) {
                    AchievementUtils.showUnlock(this, Achievement.FLEKSY_BIRD);
                    return;
                }
                if (achievementString.equals(this.getString(Achievement.SOCIAL_BUTTERFLY.getIdentifierId()))) {
                    AchievementUtils.showUnlock(this, Achievement.SOCIAL_BUTTERFLY);
                    return;
                }
                if (achievementString.equals(this.getString(Achievement.EVANGELIST.getIdentifierId()))) {
                    AchievementUtils.showUnlock(this, Achievement.EVANGELIST);
                    return;
                }
                if (achievementString.equals(this.getString(Achievement.TWITTASTIC.getIdentifierId()))) {
                    AchievementUtils.showUnlock(this, Achievement.TWITTASTIC);
                    return;
                }
            }
        }
    }
}
