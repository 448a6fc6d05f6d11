package com.sylato.fleksy.utils.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Simple class to generalize notifications.
 */
public final class NotificationHelper {

    /**
     * Source-retained marker annotation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NotificationMarker {
    }

    private static String notificationIdKey = "com.sylato.fleksy.utils.notifications.notification_id";
    private static int progressNotificationId = 546347;
    private static int summaryNotificationId = 546348;
    private static int reminderNotificationId = 546349;
    private static int pushNotificationId = 546350;
    private static String channelId = "fleksy";

    private static final ArrayList<String> recentTickers = new ArrayList<String>();

    /**
     * Builds and posts a notification with the given texts, large icon and content intent.
     *
     * @param context
     * @param notificationId
     * @param contentTitle
     * @param contentText
     * @param tickerText
     * @param largeIconRes
     * @param pendingIntent
     */
    public static void showNotification(final Context context, final int notificationId, final String contentTitle, final String contentText, final String tickerText, final int largeIconRes, final PendingIntent pendingIntent) {
        final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconRes);
        final NotificationCompat.Action intent1 = new NotificationCompat.Action(-1, null, pendingIntent);
        final NotificationCompat.Builder n = createBuilder(context, contentTitle, contentText, tickerText, largeIcon, intent1);

        postNotification(context, notificationId, n);
    }

    public static void postNotification(final Context context, final int notificationId, final NotificationCompat.Builder n) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!DeviceUtils.isSdkBelow(26)) {
            nm.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        final String tickerText = n.build().tickerText.toString();
        if (DeviceUtils.isSdkBelow(16) || notificationId != summaryNotificationId) {
            nm.cancel(notificationId); // Cancel Previous Instance
            nm.notify(notificationId, n.build());
        } else {
            recentTickers.add(tickerText);
            final int count = recentTickers.size();
            if (count > 1) {
                n.setContentTitle(context.getString(R.string.achievements_notification_summary));
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                for (int i = 0; i < Math.min(3, count); ++i) {
                    inboxStyle.addLine(recentTickers.get(recentTickers.size() - 1 - i));
                }
                n.setStyle(inboxStyle);
            }
            nm.notify(notificationId, n.build());
        }
    }

    /**
     * Creates a {@link android.support.v4.app.NotificationCompat.Builder} whose large icon is a
     * badge drawn from the given resources and colors.
     *
     * @param context
     * @param contentTitle
     * @param contentText
     * @param tickerText
     * @param badgeText
     * @param bgColor
     * @param textColor
     * @param pendingIntent action whose intent is used as the content intent
     * @param guiAction     action added as a button
     * @return {@link android.support.v4.app.NotificationCompat.Builder}
     */
    public static NotificationCompat.Builder buildNotification(final Context context, final String contentTitle, final String contentText, final String tickerText, final int badgeText, final int bgColor, final int textColor, final NotificationCompat.Action pendingIntent, NotificationCompat.Action guiAction) {
        final Bitmap largeIconImg = FleksyUtils.createDefaultBadge(context, 36, badgeText, bgColor, textColor);
        return createBuilder(context, contentTitle, contentText, tickerText, largeIconImg, pendingIntent, guiAction);
    }

    private static NotificationCompat.Builder createBuilder(final Context context, final String contentTitle, final String contentText, final String tickerText, final Bitmap largeIcon, final NotificationCompat.Action... actions) {
        NotificationCompat.Builder n;
        n = new NotificationCompat.Builder(context, channelId);
        n.setContentTitle(contentTitle).setContentText(contentText);
        // Sets a big style, this is showed on devices with API 16 or bigger
        n.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        n.setLargeIcon(largeIcon);
        n.setTicker(tickerText).setSmallIcon(R.drawable.fleksy_tick);
        n.setColor(context.getResources().getColor(R.color.flblue));
        n.setAutoCancel(true);
        n.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        // Sets the intent for the notification
        if (actions.length > 0 && actions[0] != null && actions[0].getActionIntent() != null) {
            n.setContentIntent(actions[0].getActionIntent());
        }
        // Adds a button intent for the notification
        if (!DeviceUtils.isSdkBelow(16) && actions.length > 1) {
            n.addAction(actions[1]);
        }
        return n;
    }

    /**
     * Cancels a notification
     *
     * @param context
     * @param notificationId
     */
    public static void cancelNotification(final Context context, final int notificationId) {
        recentTickers.clear();
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    public static void clearRecentTickers() {
        recentTickers.clear();
    }
}
