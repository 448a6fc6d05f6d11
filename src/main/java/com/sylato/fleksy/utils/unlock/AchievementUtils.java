package com.sylato.fleksy.utils.unlock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.BadgesStatsActivity;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.notifications.NotificationHelper;
import com.sylato.fleksy.utils.notifications.NotificationIntents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Helpers that read and advance achievement progress for each Badge, post unlock notifications and
 * tell listeners through a local broadcast when progress changes.
 */
public final class AchievementUtils {

    /**
     * Action of the broadcast sent by broadcastUpdate. Receivers must register for this exact
     * string.
     */
    private static String updateAction = "com.sylato.fleksy.update_achievement_ui";
    private static String prefsName = "achievement_prefs";

    /**
     * An enum which describes the possible statuses of an {@link Badge}
     */
    public enum AchievementState {
        REVEALED,
        UNLOCKED,
        HIDDEN
    }

    /**
     * A class which describes an achievement
     */
    public static class Badge {

        private static int idCounter = 1;

        /**
         * Resource id of the achievement title
         */
        private int keyId;
        private int nameId;
        /**
         * A value of -1 means no suffix. getFullName appends nothing until setSuffixId stores
         * another id.
         */
        private int suffixId = -1;
        private int iconId;
        /**
         * A value of -1 means no locked icon. hasLockedIcon tests against this value.
         */
        private int lockedIconId = -1;
        private AchievementState state;
        private int threshold;
        private int xpReward;
        private int points;
        private int shareTextId;

        /**
         * @param id    the achievement title resource id
         * @param nameId    the achievement name resource id
         * @param iconId    the achievement icon resource id
         * @param shareTextId   the message to display when the achievement is shared
         * @param xpReward  the number of XPs gained when unlocking
         * @param points    the number of points gained when unlocking
         * @param threshold the progress points needed to complete the achievement
         * @param isHidden  if true, the achievement is hidden until unlocked
         */
        public Badge(int id, int nameId, int iconId, int xpReward, int points, int threshold, boolean isHidden,
                           int shareTextId) {
            this.keyId = id;
            this.nameId = nameId;
            this.iconId = iconId;
            // The initial state only applies while progress is below threshold. getState reports
            // UNLOCKED once progress reaches it, whatever this value is.
            this.state = isHidden ? AchievementState.HIDDEN : AchievementState.REVEALED;
            this.threshold = threshold;
            this.shareTextId = shareTextId;
            this.xpReward = xpReward;
            this.points = points;
        }

        private int getKeyId() {
            return keyId;
        }
        
        /**
         * Returns the title of the achievement
         */
        public final String getTitle(Context context) {
            return context.getString(this.getKeyId());
        }
        
        public int getNameId(Context context) {
            return nameId;
        }
        
        private int getSuffixId() {
            return suffixId;
        }
        
        public final void setSuffixId(int anSuffixId) {
            suffixId = anSuffixId;
        }

        public final String getFullName(Context context) {
            String message = context.getString(this.getNameId(context));
            // The base hasSuffix always returns true, so in practice the -1 test decides. The
            // suffix is joined with no separator.
            if(hasSuffix() && suffixId != -1) {
                message += context.getString(suffixId).toString();
            }
            return message;
        }
        
        /**
         * Returns the resource Id of the achievement icon
         */
        public final int getIconId() {
            return iconId;
        }

        public final int getXpReward() {
            return xpReward;
        }

        public final int getPoints() {
            return points;
        }

        /**
         * Returns the achievement icon
         */
        private Drawable getIcon(Context context) {
            return context.getResources().getDrawable(iconId);
        }

        public final void setLockedIconId(int anIconId) {
            lockedIconId = anIconId;
        }
        
        /**
         * Returns the achievement icon displayed in the listView
         */
        public final int getDisplayIcon(Context context, int progress) {
            // The locked icon is shown only while the badge is not unlocked. After unlocking, or
            // when no locked icon was set, the share icon is returned, never iconId.
            return hasLockedIcon() && getState(context, progress) != AchievementState.UNLOCKED ? lockedIconId : R.drawable.share_icon;
        }
        
        public final boolean hasLockedIcon() {
            return lockedIconId != -1;
        }

        /**
         * Returns the state of the achievement, given a progress
         */
        public final AchievementState getState(Context context, int progress) {
            // An unavailable achievement stays HIDDEN even when progress has passed the threshold.
            if (!isAvailable()) {
                return AchievementState.HIDDEN;
            }
            // Progress equal to the threshold unlocks. With threshold 10, progress 10 gives
            // UNLOCKED and 9 gives the configured HIDDEN or REVEALED state.
            return (progress < threshold ? state : AchievementState.UNLOCKED);
        }

        /**
         * Returns the achievement progress threshold
         */
        public final int getThreshold() {
            return threshold;
        }
        
        public final NotificationCompat.Builder buildNotification(Context context, Achievement achievement) {
            String summary = context.getString(R.string.achievements_notification_ticker, this.getTitle(context));
            Intent badgesStatsIntent = NotificationIntents.createMainIntent(context, BadgesStatsActivity.class);
            // This is the same notification id that showUnlock posts under, so both actions refer
            // to that notification.
            badgesStatsIntent.putExtra("com.sylato.fleksy.utils.notifications.notification_id", 546348);
            NotificationCompat.Action badgesAction = new NotificationCompat.Action(R.drawable.badges,
                    context.getString(R.string.achievements_notification_redirect_action),
                    PendingIntent.getActivity(context, new Random().nextInt(), badgesStatsIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            
            Intent shareIntent = this.getShareIntent(context, achievement.getProgress(context), achievement);
            shareIntent.putExtra("com.sylato.fleksy.utils.notifications.notification_id", 546348);
            shareIntent.putExtra("com.sylato.fleksy.utils.notifications.achievement_identifier",
                    context.getString(achievement.getIdentifierId()));
            NotificationCompat.Action shareAction = new NotificationCompat.Action(R.drawable.share_icon,
                    context.getString(R.string.achievements_notification_share_action),
                    PendingIntent.getActivity(context, new Random().nextInt(), shareIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));

            return NotificationHelper.buildNotification(context, this.getTitle(context),
                    Html.fromHtml(getFullName(context)).toString(), summary, this.getIconId(),
                    this.getXpReward(), this.getPoints(), badgesAction, shareAction
            );
        }
        
        /**
         * This does nothing by default and is meant to be overridden by subclasses.
         */
        public void refresh() {

        }
        
        /**
         * Returns the completion progress of the achievement
         */
        public final float getProgress(int totalProgress) {
            // The ratio can exceed 1, for example 6 / 4 = 1.5. Float division by a threshold of 0
            // gives Infinity or NaN, not an exception.
            return (float) totalProgress / (float) this.getThreshold();
        }
        
        /**
         * Returns a boolean which tells if the achievement can be displayed
         */
        public boolean isAvailable() {
            return true;
        }
        
        /**
         * Returns true if the achievement name contains a suffix
         */
        public boolean hasSuffix() {
            return true;
        }
        
        /**
         * Null means there is no custom intent, so getShareIntent falls back to getUnlockIntent.
         */
        public Intent getIntent(Context context) { return null; }
        
        public final Intent getShareIntent(Context context, int totalProgress, Achievement achievement) {
            // A custom intent is used only while the badge is still locked. getIntent runs twice
            // here, so overrides should return an equivalent intent on each call.
            if (this.hasIntent(context) && this.getState(context, totalProgress) != AchievementState.UNLOCKED)  {
                return this.getIntent(context);
            } else {
                return this.getUnlockIntent(context, achievement);
            }
        }
        private boolean hasIntent(Context context) {
            return this.getIntent(context) != null;
        }
        
        public Intent getUnlockIntent(Context context, Achievement achievement) {
            Intent intent = NotificationIntents.createShareIntent(
                    context, "new_fleksy.jpg", this.getShareText(context, achievement));
            intent.putExtra("com.sylato.fleksy.utils.notifications.achievement_identifier",
                    context.getString(achievement.getIdentifierId()));
            return intent;
        }
        
        public String getShareText(Context context, Achievement achievement) {
            String message;
            // Resource ids are compared by value. The two link texts return early, so only the
            // default and custom texts can get the download message appended.
            if(shareTextId == R.string.default_achievement_share_text) {
                message = context.getResources().getString(R.string.default_achievement_share_text, this.getTitle(context));
            } else if(shareTextId == R.string.fleksy_bird_achivement_share_text) {
                return context.getResources().getString(R.string.fleksy_bird_achivement_share_text)
                        + " " + context.getString(R.string.link_fleksy_endpoint, context.getString(achievement.getLinkId()));
            } else if(shareTextId == R.string.fleksy_expert_achievement_share_text) {
                return context.getResources().getString(R.string.fleksy_expert_achievement_share_text)
                        + " " + context.getString(R.string.link_fleksy_endpoint, context.getString(achievement.getLinkId()));
            } else {
                message = context.getString(R.string.achievements_share_text, this.getTitle(context),
                        context.getString(shareTextId));
            }
            if(achievement.shouldAppendDownloadMessage()) {
                message += context.getString(R.string.achievements_share_text_download_message,
                        context.getString(R.string.link_fleksy_endpoint, context.getString(achievement.getLinkId())));
            }
            return message;
        }
        
        public final int getShareTextId() {
            return shareTextId;
        }
    }

    /**
     * This method is called to update the achievement progress. If the achievement becomes unlocked by the
     * current progress update, a notification is posted unless notifications are muted or {@code run} is false.
     */
    public static void showUnlock(Context context, Achievement achievement, int progress, boolean run) {
        // Any number of calls may arrive here. The progress added, the notification and the
        // broadcast all depend on the result of addProgress.
        String key = context.getString(R.string.mute_achievement_notifications_key);
        // A stored false stops the notification. When the key is absent, notifications are posted.
        boolean isNotificationEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
        
        // When addProgress returns false, nothing follows, not even the broadcast.
        if (achievement.addProgress(context, progress)) {

            int totalProgress = achievement.getProgress(context);
            Badge pAchievement = achievement.getAchievement();

            // This is tested after every accepted update. Achievement.addProgress refuses updates
            // once a badge is unlocked, so only the update that crosses the threshold gets here.
            if (pAchievement.getState(context, totalProgress) == AchievementState.UNLOCKED) {
                if (isNotificationEnabled && run) {
                    NotificationHelper.postNotification(context, 546348,
                            pAchievement.buildNotification(context, achievement));
                }
                
                EventTracker.getInstance(context)
                        .trackEventWithStringProperty(R.string.analytics_event_unlocked, R.string.analytics_event_prop_badge, pAchievement.getTitle(context));

                // Every unlock adds one to Badge.META through this same method, with notifications
                // allowed whatever run was.
                showUnlock(context, Achievement.META, 1, true);
            }

            // The broadcast goes out after any accepted update, whether or not it unlocked
            // anything.
            broadcastUpdate(context);
        }
    }
    
    public static void showUnlock(Context context, Achievement achievement, int progress) {
        showUnlock(context, achievement, progress, true);
    }
    
    /**
     * Updates the achievement progress by one. If the achievement becomes unlocked by this update,
     * a notification is posted unless notifications are muted.
     */
    public static void showUnlock(Context context, Achievement achievement) {
        showUnlock(context, achievement, 1);
    }

    /**
     * Returns the achievements that have a specified state when this method is called
     */
    public static List<Achievement> getAchievementsByState(Context context, AchievementState... state) {

        List<Achievement> achievements = new ArrayList<Achievement>();

        // Called with no states, the method returns REVEALED and UNLOCKED badges, so HIDDEN ones
        // are left out.
        if (state.length <= 0) {
            state = new AchievementState[] { AchievementState.REVEALED, AchievementState.UNLOCKED };
        }

        List<AchievementState> acceptableStates = Arrays.asList(state);

        for (Achievement achievement : Achievement.values()) {
            // Inactive badges are always skipped. The result keeps the order of Achievement.values().
            if (achievement.isActive() && acceptableStates.contains(achievement.getAchievement().getState(context, achievement.getProgress(context)))) {
                achievements.add(achievement);
            }
        }

        return achievements;
    }
    
    public static Achievement findAchievement(Context context, String title) {
        for(Achievement achievement: Achievement.values()) {
            // The match ignores case and the first matching badge wins. With no match, or a null
            // title, the method returns null.
            if(context.getString(achievement.getIdentifierId()).equalsIgnoreCase(title)) {
                return achievement;
            }
        }
        return null;
    }
    
    public static boolean isUnlocked(Context context, Achievement achievement) {
        // A null badge counts as unlocked.
        return achievement == null ||
                achievement.getAchievement().getState(context, achievement.getProgress(context)) == AchievementState.UNLOCKED;
    }
    
    public static void broadcastUpdate(Context context) {
        Intent broadcast = new Intent();
        broadcast.setAction(AchievementUtils.updateAction);
        // The broadcast stays inside this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
