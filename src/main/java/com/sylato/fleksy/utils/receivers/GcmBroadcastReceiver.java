/*
 * Handles two push-messaging broadcast actions. A registration result sets or clears the push
 * token held by EventTracker. A received message with an mp_message extra becomes a status-bar
 * notification or is handled silently. The optional custom_data JSON sets visibility, icon, title
 * and one action: no action or open-link yields an intent to post, while unlock-badge and mixpanel
 * act directly and post nothing here. Unless the mixpanel action was reached, each such message
 * also records the current date as the last-push super property.
 */
package com.sylato.fleksy.utils.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.notifications.NotificationHelper;
import com.sylato.fleksy.utils.notifications.NotificationIntents;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Reset at the start of each handleReceive call and set only by the mixpanel action, where it
     * suppresses the last-push-date update.
     */
    private boolean mixpanelHandled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Any other action falls through and is ignored.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            handleRegistration(intent, context);
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            handleReceive(intent, context);
        }
    }

    // Handle the registration back from GCM.
    private void handleRegistration(final Intent intent, final Context context) {
        // The extras are checked in the order error, registration id, unregistered, so an error
        // wins even when a registration id is also present; if none is set, nothing happens.
        final String registrationId = intent.getStringExtra("registration_id");
        final String error = intent.getStringExtra("error");
        final String unregistered = intent.getStringExtra("unregistered");
        // Registration error, continue without push.
        if (error != null) {
            new StringBuilder().append("Error when registering for GCM: ").append(intent.getStringExtra("error"));
        } else if (registrationId != null) {
            // Hand the GCM token to the event tracker.
            EventTracker.getInstance(context).setPushRegistrationId2(registrationId);
        } else if (unregistered != null) {
            // This phone isn't registered with GCM anymore
            EventTracker.getInstance(context).clearPushRegistrationId2();
        }
    }

    // Handle the incoming push notification from Mixpanel. This adds the notification to the Android statusbar.
    private void handleReceive(final Intent intent, final Context context) {
        final Bundle extras = intent.getExtras();
        mixpanelHandled = false;
        // Check for notification extra
        if (extras != null && extras.containsKey("mp_message")) {
            // custom_data - extra data with more information about the notification
            int icon = R.mipmap.fleksy_icon;
            // Defaults apply when custom_data is absent or lacks the matching key: the app icon, a
            // fixed title and a visible notification.
            String title = "Fleksy";
            Intent intentPush = null;
            boolean showNotification = true;
            if (extras.containsKey("custom_data")) {
                try {
                    // A malformed custom_data string makes this constructor throw into the catch
                    // below, which keeps the defaults and leaves no intent, so nothing is posted.
                    JSONObject extraJSON = new JSONObject(extras.getString("custom_data"));
                    if (extraJSON.has("isVisible")) {
                        showNotification = extraJSON.getBoolean("isVisible");
                    }

                    String action = "unknown action";
                    if (extraJSON.has("action")) {
                        action = extraJSON.getString("action");
                    }
                    if (extraJSON.has("icon")) {
                        String iconName = extraJSON.getString("icon");
                        icon = getIconResId(iconName, context);
                    }
                    if (extraJSON.has("title")) {
                        title = extraJSON.getString("title");
                    }
                    // Only a missing action key gives the main-screen intent; open-link without a
                    // link, unlock-badge, mixpanel and unknown actions all leave intentPush null.
                    if (!extraJSON.has("action")) {
                        intentPush = NotificationIntents.createMainIntent(context, MainActivity.class);
                    } else if ("open-link".equals(action) && extraJSON.has("link")) {
                        intentPush = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(extraJSON.getString("link")));
                    } else if ("unlock-badge".equals(action) && extraJSON.has("badge_key")) {
                        // An unknown badge_key gives null and nothing happens; otherwise the
                        // unlock is shown at the achievement's own threshold, honouring isVisible,
                        // and InventoryManager is notified.
                        final Achievement achievement = AchievementUtils.findAchievement(context, extraJSON.getString("badge_key"));
                        if (achievement != null) {
                            AchievementUtils.showUnlock(context, achievement, achievement.getAchievement().getThreshold(), showNotification);
                            final InventoryManager inventoryManager = InventoryManager.getInstance(context);
                            inventoryManager.notifyFreeInventoryFinished();
                        }
                    } else if ("mixpanel".equals(action)) {
                        // This is set before any event JSON is read, so the last-push date is
                        // skipped even if the parsing below throws.
                        mixpanelHandled = true;
                        final EventTracker eventTracker = EventTracker.getInstance(context);
                        if (extraJSON.has("event")) {
                            final JSONObject event = extraJSON.getJSONObject("event");
                            // A missing label becomes an empty string and missing properties
                            // become null; a properties value that is not an object throws into
                            // the catch.
                            eventTracker.trackEventWithProperties(event.has("label") ? event.getString("label") : "",
                                    event.has("properties") ? event.getJSONObject("properties") : null);
                        }
                        if (extraJSON.has("super-prop")) {
                            // This is null when label or value is missing, and then no property is
                            // set.
                            final String[] superProp = parseSuperProp(extraJSON.getJSONObject("super-prop"));
                            if (superProp != null) {
                                eventTracker.setSuperProperty(superProp[0], superProp[1], false);
                            }
                        }
                        if (extraJSON.has("people-prop")) {
                            final String[] peopleProp = parseSuperProp(extraJSON.getJSONObject("people-prop"));
                            if (peopleProp != null) {
                                eventTracker.setSuperProperty(peopleProp[0], peopleProp[1], false);
                            }
                        }
                    } else {
                        new StringBuilder().append("Undefined action! (").append(action).append(")");
                    }
                } catch (Exception e) {
                    // Values read before the failure, such as title or icon, stay in effect, but
                    // intentPush is assigned last, so an earlier failure leaves nothing to post.
                    EventTracker.getInstance(context).logException(e);
                }
            } else {
                // Without custom_data, every such message gets a visible notification that opens
                // the main screen.
                intentPush = NotificationIntents.createMainIntent(context, MainActivity.class);
            }

            // If we have an intent to push, and it should be visible, push it! If not, it'll be ignored.
            if (intentPush != null && showNotification) {
                final String mixpanelMessage = extras.getString("mp_message");
                // Id 546350 differs from NotificationHelper's summary id, so postNotification
                // cancels and reposts, replacing any earlier push; the random request code keeps
                // each PendingIntent distinct, and FLAG_ONE_SHOT lets it fire once.
                NotificationHelper.showNotification(context, 546350, title, mixpanelMessage, mixpanelMessage, icon, PendingIntent.getActivity(context, new Random().nextInt(), intentPush, PendingIntent.FLAG_ONE_SHOT));
            }
            // Set Last Push Date Super Property
            if (!mixpanelHandled) {
                // This runs whether or not a notification was shown.
                final String nowDate = resolveDate("get-date");
                EventTracker.getInstance(context).setSuperPropertyByResource(R.string.analytics_super_prop_last_push_notif_date, nowDate);
            }
        }
    }

    /**
     * Builds a label/value pair with the value passed through resolveDate, e.g. label plan and
     * value get-date give plan and the current date as yyyy-MM-dd.
     */
    private String[] parseSuperProp(JSONObject data) throws JSONException {
        String[] res = null;
        if (data != null && data.has("label") && data.has("value")) {
            res = new String[]{data.getString("label"),
                    resolveDate(data.getString("value"))};

        }
        return res;
    }

    /**
     * getIdentifier returns 0 when this package has no drawable of that name.
     */
    private static int getIconResId(String iconName, final Context context) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    /**
     * Replaces the "get-date" placeholder with the current date, other values are returned as they are.
     */
    private static String resolveDate(final String data) {
        final String resolved;
        // Only the exact string get-date is replaced; any other value, such as Get-Date, passes
        // through unchanged.
        if (data.equals("get-date")) {
            resolved = FleksyUtils.formatDate("yyyy-MM-dd", System.currentTimeMillis());
        } else {
            resolved = data;
        }
        return resolved;
    }
}
