package com.sylato.fleksy.utils.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.UserWordList;
import com.sylato.fleksy.settings.activities.BadgesStatsActivity;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.onboarder.OnBoardListener;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

/** Badge notifications, the share chooser and its image provider, and the broadcast receivers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsShareReceiversTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"com.sylato.fleksy.utils.analytics.EventTracker",
                "com.sylato.fleksy.utils.billing.InventoryManager", "com.sylato.fleksy.extensionbar.ThemeManager",
                "com.sylato.fleksy.keyboard.UserWordList", "com.sylato.fleksy.settings.languages.LanguagePackManager"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        NotificationHelper.clearRecentTickers();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void badgeUnlocksStackInTheSummaryUpToThreeLines() {
        AchievementUtils.showUnlock(app, Achievement.BILINGUAL);
        Notification single = shadowOf(notifications).getNotification(546348);
        assertNotNull(single);
        assertNull(single.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

        AchievementUtils.showUnlock(app, Achievement.GIFBROTHERS);
        AchievementUtils.showUnlock(app, Achievement.RADIO_STAR);
        AchievementUtils.showUnlock(app, Achievement.MOVIEMAKER);
        Notification summary = shadowOf(notifications).getNotification(546348);
        assertEquals(app.getString(R.string.achievements_notification_summary),
                summary.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(3, lines.length);
        assertTrue(lines[0].toString().contains(app.getString(R.string.badge_moviemaker)));
        assertNotNull(notifications.getNotificationChannel("fleksy"));
    }

    @Test
    public void aPushBetweenBadgeUnlocksKeepsTheEarlierBadgeInTheSummary() {
        AchievementUtils.showUnlock(app, Achievement.BILINGUAL);
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("mp_message", "New themes are in the store"));
        ShadowLooper.idleMainLooper();
        AchievementUtils.showUnlock(app, Achievement.GIFBROTHERS);
        CharSequence[] lines = shadowOf(notifications).getNotification(546348).extras
                .getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertNotNull(lines);
        assertEquals(2, lines.length);
    }

    @Test
    public void handlerServiceRunsTheRealIntentAndCancelsItsNotification() {
        AchievementUtils.showUnlock(app, Achievement.BILINGUAL);
        assertNotNull(shadowOf(notifications).getNotification(546348));
        Intent badges = NotificationIntents.createMainIntent(app, BadgesStatsActivity.class);
        PendingIntent real = PendingIntent.getActivity(app, 1, badges, PendingIntent.FLAG_IMMUTABLE);
        Intent action = new Intent(NotificationHandlerService.notificationAction)
                .setClass(app, NotificationHandlerService.class)
                .putExtra(NotificationHandlerService.realIntentKey, real)
                .putExtra(NotificationHandlerService.notificationIdKey, 546348);

        Robolectric.buildIntentService(NotificationHandlerService.class, action).handleIntent();

        assertNull(shadowOf(notifications).getNotification(546348));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(BadgesStatsActivity.class.getName(),
                opened.getStringExtra("com.sylato.fleksy.settings.activities.MainActivity.child.name"));
    }

    private void installShareTarget(String packageName, String label) {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Share";
        activity.applicationInfo = new ApplicationInfo();
        activity.applicationInfo.packageName = packageName;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.nonLocalizedLabel = label;
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = activity;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = activity.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(send, info);
    }

    @Test
    public void shareChooserListsTargetsInOrderSharesAndServesTheImage() throws Exception {
        installShareTarget("org.example.notes", "Notes");
        installShareTarget("com.twitter.android", "Twitter");
        installShareTarget("com.google.android.gm", "Gmail");
        installShareTarget("com.whatsapp", "WhatsApp");
        for (int i = 0; i < 4; i++) {
            installShareTarget("org.example.app" + i, "App " + i);
        }
        Intent start = NotificationIntents.createShareIntent(app, "new_fleksy.jpg", "Look at my badge");
        ShareIntentChooser chooser = Robolectric.buildActivity(ShareIntentChooser.class, start).setup().get();
        GridView grid = findGrid(chooser.getWindow().getDecorView());
        assertEquals(6, grid.getAdapter().getCount());
        String[] first = new String[3];
        for (int i = 0; i < 3; i++) {
            first[i] = ((ShareIntentChooser.ShareTarget) grid.getAdapter().getItem(i)).getPackageName();
        }
        assertEquals("com.whatsapp", first[0]);
        assertEquals("com.twitter.android", first[1]);
        assertEquals("com.google.android.gm", first[2]);
        screenshot(chooser, "share-chooser");
        // "More" shows every target.
        View more = ((android.view.ViewGroup) grid.getParent()).getChildAt(2);
        more.performClick();
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.GONE, more.getVisibility());

        grid.getAdapter().getView(1, null, grid).performClick();
        Intent sent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals("Look at my badge", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(chooser.isFinishing());

        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + app.getPackageName() + "/new_fleksy.jpg", image.toString());
        AssetFileDescriptor served = app.getContentResolver().openAssetFileDescriptor(image, "r");
        assertTrue(served.getLength() > 0);
        try {
            app.getContentResolver().openAssetFileDescriptor(Uri.parse("content://" + app.getPackageName() + "/inventory.json"), "r");
            throw new AssertionError("served a file that is not a share image");
        } catch (FileNotFoundException expected) {
        }

        // A touch outside the dialog closes the chooser.
        ShareIntentChooser other = Robolectric.buildActivity(ShareIntentChooser.class, start).setup().get();
        other.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        assertTrue(other.isFinishing());
    }

    @Test
    public void shareChooserShowsAnAppWhoseIconIsNotABitmap() throws Exception {
        installShareTarget("org.example.notes", "Notes");
        shadowOf(app.getPackageManager()).setApplicationIcon("org.example.notes", new ColorDrawable(Color.RED));
        Intent start = NotificationIntents.createShareIntent(app, "new_fleksy.jpg", "Look at my badge");
        ShareIntentChooser chooser = Robolectric.buildActivity(ShareIntentChooser.class, start).setup().get();
        screenshot(chooser, "share-chooser-drawn-icon");
        findGrid(chooser.getWindow().getDecorView()).getChildAt(0).performClick();
        assertEquals("org.example.notes", shadowOf(chooser).getNextStartedActivity().getPackage());
    }

    @Test
    public void freeFleksyReferrerUnlocksItsBadgeAndDialog() {
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=site&utm_campaign=freefleksy");
        app.sendBroadcast(referrer);
        ShadowLooper.idleMainLooper();
        assertTrue(AchievementUtils.isUnlocked(app, Achievement.FREE_FLEKSY));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.free_fleksy_unlock_dialog_shown_key), false));
    }

    @Test
    public void migrationReferrerAppliesOnlyTheSettingsThatTheLinkCarries() {
        String content = "{\"settings\":{\"" + app.getString(R.string.swapEnterDel_key) + "\":true,\""
                + app.getString(R.string.languageCode_key) + "\":\"de-DE\"}}";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=fleksy&utm_medium=share&utm_content=" + content + "&utm_campaign=migration"));
        ShadowLooper.idleMainLooper();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.swapEnterDel_key), false));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.languageCode_key), null));
    }

    @Test
    public void appUpdateDropsPacksOfAnotherMajorVersion() throws Exception {
        app.getSharedPreferences("languagePacksOnDevice", Context.MODE_PRIVATE).edit()
                .putString("resourceArchive-en-US.jet", "5013.0").commit();
        File pack = new File(app.getFilesDir(), "Resources/resourceArchive-de-DE.jet");
        pack.getParentFile().mkdirs();
        new FileOutputStream(pack).close();

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertTrue(!pack.exists());
        Notification told = shadowOf(notifications).getNotification(546347);
        assertEquals(app.getString(R.string.app_update_notification_title),
                told.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getLong(app.getString(R.string.lastLangUpdateCheck_key), 0) > 0);
    }

    @Test
    public void powerConnectedStartsDataCollectionOnlyWhileCharging() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(app.getString(R.string.lastLangUpdateCheck_key), System.currentTimeMillis()).commit();
        shadowOf(app).clearStartedServices();
        Intent power = new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.getPackageName());
        app.sendBroadcast(power);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, android.os.BatteryManager.BATTERY_PLUGGED_AC));
        app.sendBroadcast(power);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(com.sylato.fleksy.cloud.datacollection.DataCollectionService.class.getName(),
                started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("com.sylato.fleksy.datacollection.intent.action.key", 0));
    }

    @Test
    public void pushMessageShowsItsNotification() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("mp_message", "New themes are in the store")
                .putExtra("custom_data", "{\"title\":\"News\"}");
        app.sendBroadcast(push);
        ShadowLooper.idleMainLooper();
        Notification shown = shadowOf(notifications).getNotification(546350);
        assertNotNull(shown);
        assertEquals("News", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void onboardingBroadcastsCarryBadgesAndWordsToThisPackage() {
        HashMap<String, Integer> badges = new HashMap<>();
        badges.put(app.getString(Achievement.LOYALTY.getIdentifierId()), 5);
        app.sendBroadcast(onboard(0, "flesky.utils.onboarder.onboardlistener.content.map.bundle.key", badges));
        ShadowLooper.idleMainLooper();
        assertEquals(5, Achievement.LOYALTY.getProgress(app));

        ArrayList<String> words = new ArrayList<>();
        words.add("zorblax");
        app.sendBroadcast(onboard(3, "flesky.utils.onboarder.onboardlistener.content.map.bundle.key", words));
        ShadowLooper.idleMainLooper();
        OnBoardListener.sendDictionaryBroadcast(app);
        ShadowLooper.idleMainLooper();
        assertTrue(UserWordList.getInstance(app).getUserWords().contains("zorblax"));

        // A broadcast without the secure string changes nothing.
        Intent forged = onboard(0, "flesky.utils.onboarder.onboardlistener.content.map.bundle.key", new HashMap<String, Integer>());
        forged.putExtra("fleksy.utils.onboarder.onboardlistener.secure.string.key", "guess");
        app.sendBroadcast(forged);
        ShadowLooper.idleMainLooper();
        assertEquals(5, Achievement.LOYALTY.getProgress(app));
    }

    @Test
    public void installingTheNewKeyboardSendsItTheFourOnboardingBroadcasts() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.sylato.fleksy.keyboard"))
                .setPackage(app.getPackageName());
        // Robolectric drops the filter's data scheme, so the manifest receiver is called as the system would.
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            if (registered.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED)) {
                registered.broadcastReceiver.onReceive(app, new Intent(added).putExtra(Intent.EXTRA_REPLACING, true));
                registered.broadcastReceiver.onReceive(app, added);
            }
        }
        ShadowLooper.idleMainLooper();
        ArrayList<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (app.getString(R.string.onboarder_action).equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        assertEquals(4, sent.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(new ComponentName("com.sylato.fleksy.keyboard", OnBoardListener.class.getName()),
                    sent.get(i).getComponent());
            assertEquals(i, sent.get(i).getIntExtra("flesky.utils.onboarder.onboardlistener.restore.type.key", -1));
        }
    }

    private Intent onboard(int type, String key, java.io.Serializable content) {
        Bundle data = new Bundle();
        data.putSerializable(key, content);
        return new Intent(app.getString(R.string.onboarder_action))
                .setComponent(new ComponentName(app, OnBoardListener.class))
                .putExtra("fleksy.utils.onboarder.onboardlistener.secure.string.key",
                        "fleksy.utils.onboarder.onboardlistener.secure.string")
                .putExtra("flesky.utils.onboarder.onboardlistener.restore.type.key", type)
                .putExtra("fleksy.utils.onboarder.onboardlistener.content.bundle.key", data);
    }

    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                GridView found = findGrid(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void screenshot(android.app.Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("/tmp", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
