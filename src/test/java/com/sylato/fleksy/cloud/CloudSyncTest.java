package com.sylato.fleksy.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;

import com.sylato.fleksy.cloud.backup.sync.CloudStore;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.cloud.sync.SyncManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.keyboard.WordStore;
import com.sylato.fleksy.localserver.CloudServer;
import com.sylato.fleksy.localserver.SubscriberServer;
import com.sylato.fleksy.personalization.dialog.AccountPickerDialog;
import com.sylato.fleksy.settings.activities.MainActivity;
import com.sylato.fleksy.utils.settings.ShortcutManager;
import com.sylato.fleksy.utils.unlock.Achievement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** Cloud sign-in and out, the newsletter opt-in, backup sync and the store record against the local S3/DynamoDB/STS server. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest extends LocalCloud {

    private static final String EMAIL = "ann@example.com";
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(LocalCloud.app());
    }

    private static String key(String file) {
        return "google/" + EMAIL + "/phone/" + file;
    }

    private JSONObject remote(String file) throws Exception {
        byte[] data = server.getObject("myfleksy", key(file));
        return data == null ? null : new JSONObject(new String(data, StandardCharsets.UTF_8));
    }

    private void putRemote(String file, JSONObject json) {
        server.putObject("myfleksy", key(file), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject words(long timestamp, String... words) throws Exception {
        return new JSONObject().put(string(R.string.flcloud_words_key), new JSONArray(Arrays.asList(words)))
                .put(string(R.string.flcloud_timestamp_key), timestamp)
                .put(string(R.string.flcloud_stats_key), new JSONObject().put("numOfCC", 2));
    }

    private static String string(int id) {
        return LocalCloud.app().getString(id);
    }

    @Test
    public void signInThroughThePickerOptsInSubscribesAndSyncsAndSignOutClearsIt() throws Exception {
        SubscriberServer subscribers = SubscriberServer.start(string(R.string.subscription_api_url));
        try {
            shadowOf(AccountManager.get(LocalCloud.app())).addAccount(new Account(EMAIL, "com.google"));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            new AccountPickerDialog(activity).show();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            RadioButton account = find(dialog.getWindow().getDecorView(), EMAIL);
            account.setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();

            assertEquals(EMAIL, CloudAccounts.getAccountEmail(activity));
            assertTrue(prefs.getBoolean(activity.getString(R.string.dataCollect_key), false));
            assertTrue(prefs.getLong(activity.getString(R.string.cloud_last_sync_timestamp_key), 0) > 0);
            // the newsletter box is ticked by default
            LocalCloud.waitFor(() -> subscribers.subscriber(EMAIL) != null);
        } finally {
            subscribers.stop();
        }

        // sign out from the drawer of the main screen
        MainActivity main = tapTheUserInTheDrawer();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_signOut));
        assertEquals("", CloudAccounts.getAccountEmail(main));
        assertFalse(prefs.getBoolean(string(R.string.dataCollect_key), true));
    }

    /** Opens the main screen with the keyboard set up and taps the user row of its drawer. */
    private MainActivity tapTheUserInTheDrawer() {
        String ime = LocalCloud.app().getPackageName() + "/com.sylato.fleksy.keyboard.Fleksy";
        shadowOf((InputMethodManager) LocalCloud.app().getSystemService(Context.INPUT_METHOD_SERVICE))
                .setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo(LocalCloud.app().getPackageName(),
                        "com.sylato.fleksy.keyboard.Fleksy", "Fleksy", null)));
        Settings.Secure.putString(LocalCloud.app().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, ime);
        prefs.edit().putBoolean(string(R.string.ranLauncher), true).putBoolean(string(R.string.saw_migration_activity), true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.user_data).performClick();
        return main;
    }

    /** Signs in from the drawer of the main screen: the account chooser (request 135) answers EMAIL. */
    private MainActivity signInFromTheDrawer() {
        MainActivity main = tapTheUserInTheDrawer();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(135, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
        return main;
    }

    @Test
    public void drawerSignInAndSyncNowBackUpTheDataAndAFreshAppGetsItBack() throws Exception {
        Context app = LocalCloud.app();
        WordStore.getInstance(app).addWord("zebrafish", true);
        WordStore.getInstance(app).addWord("learnedword", false);
        String bronze = string(R.string.badge_bronze_card);
        app.getSharedPreferences("achievement_prefs", Context.MODE_PRIVATE).edit().putInt(bronze, 3).commit();
        ShortcutManager.getInstance(app).addShortcut("brb", "be right back");

        MainActivity main = signInFromTheDrawer();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_sync, 0);
        LocalCloud.waitFor(() -> server.keys("myfleksy").size() == 4);
        assertTrue(remote("user_dictionary.json").toString().contains("zebrafish"));
        assertTrue(remote("auto_learned.json").toString().contains("learnedword"));
        assertEquals(3, remote("achievements.json").getJSONObject(string(R.string.flcloud_achievements_key)).getInt(bronze));
        assertEquals("be right back", remote("extensions_backup.json").getJSONObject(string(R.string.flcloud_shortcuts_key)).getString("brb"));
        LocalCloud.settle();

        // a fresh app: no local data at all, signed into the same account
        for (String file : new File(app.getApplicationInfo().dataDir, "shared_prefs").list()) {
            app.getSharedPreferences(file.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        assertFalse(ShortcutManager.getInstance(app).hasShortcut("brb"));
        signInFromTheDrawer();
        LocalCloud.waitFor(() -> ShortcutManager.getInstance(app).hasShortcut("brb"));
        LocalCloud.waitFor(() -> WordStore.getInstance(app).getWords(true).contains("zebrafish")
                && WordStore.getInstance(app).getWords(false).contains("learnedword"));
        assertEquals(3, Achievement.BRONZE_CARD.getProgress(app));
    }

    @Test
    public void syncKeepsTheHigherBadgeProgressOfEachSide() throws Exception {
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        String blurred = string(R.string.badge_blurred_lines);
        String bronze = string(R.string.badge_bronze_card);
        LocalCloud.app().getSharedPreferences("achievement_prefs", Context.MODE_PRIVATE).edit()
                .putInt(blurred, 7).putInt(bronze, 2).commit();
        putRemote("achievements.json", new JSONObject().put(string(R.string.flcloud_achievements_key),
                new JSONObject().put(blurred, 5).put(bronze, 40)));
        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(true, false);
        LocalCloud.waitFor(() -> {
            try {
                return remote("achievements.json").getJSONObject(string(R.string.flcloud_achievements_key)).getInt(blurred) == 7;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(40, remote("achievements.json").getJSONObject(string(R.string.flcloud_achievements_key)).getInt(bronze));
        assertEquals(40, Achievement.BRONZE_CARD.getProgress(LocalCloud.app()));
        assertEquals(7, Achievement.BLURRED_LINES.getProgress(LocalCloud.app()));
    }

    private static RadioButton find(android.view.View view, String text) {
        if (view instanceof RadioButton && ((RadioButton) view).getText().toString().equals(text)) {
            return (RadioButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void syncUploadsNewerLocalWords() throws Exception {
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        WordStore.getInstance(LocalCloud.app()).addWord("newword", false);
        putRemote("auto_learned.json", new JSONObject().put(string(R.string.flcloud_words_key), new JSONArray().put("oldword"))
                .put(string(R.string.flcloud_timestamp_key), 1L));
        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(true, false);
        LocalCloud.waitFor(() -> {
            try {
                return remote("auto_learned.json").getJSONArray(string(R.string.flcloud_words_key)).toString().contains("newword");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void syncTakesNewerRemoteWordsKeepsTheirTimestampAndUploads() throws Exception {
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        WordStore store = WordStore.getInstance(LocalCloud.app());
        store.addWord("localword", true);
        long later = System.currentTimeMillis() + 3600000L;
        putRemote("user_dictionary.json", words(later, "zebrafish"));

        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(false, false);
        // the timestamp is set after the words, last
        LocalCloud.waitFor(() -> store.getCloudTimestamp(true) == later);
        assertTrue(store.getWords(true).contains("zebrafish"));
        assertFalse(store.getWords(true).contains("localword"));
        LocalCloud.waitFor(() -> prefs.getLong(LocalCloud.app().getString(R.string.cloud_last_sync_timestamp_key), 0) > 0);
    }

    @Test
    public void syncRunsAtMostEveryFourHoursUnlessForced() throws Exception {
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        long recent = System.currentTimeMillis() - 3600000L;
        prefs.edit().putLong(LocalCloud.app().getString(R.string.cloud_last_sync_timestamp_key), recent).commit();
        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(false, false);
        assertEquals(recent, prefs.getLong(LocalCloud.app().getString(R.string.cloud_last_sync_timestamp_key), 0));
        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(true, false);
        assertTrue(prefs.getLong(LocalCloud.app().getString(R.string.cloud_last_sync_timestamp_key), 0) > recent);
    }

    @Test
    public void signedOutDoesNotSync() throws Exception {
        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(true, false);
        assertEquals(0, prefs.getLong(LocalCloud.app().getString(R.string.cloud_last_sync_timestamp_key), 0));
    }

    @Test
    public void deletingPersonalizationDataRemovesTheRemoteFiles() throws Exception {
        putRemote("sms_raw.json", new JSONObject());
        putRemote("gmail_raw.json", new JSONObject());
        putRemote("user_dictionary.json", words(1, "keep"));
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        SyncManager.getInstance(LocalCloud.app()).requestSync("sms_raw.json", "gmail_raw.json");
        LocalCloud.waitFor(() -> server.getObject("myfleksy", key("sms_raw.json")) == null);
        assertNull(server.getObject("myfleksy", key("gmail_raw.json")));
        assertTrue(server.getObject("myfleksy", key("user_dictionary.json")) != null);
    }

    @Test
    public void deletionRequestedWhileTheCloudIsDownRunsOnTheNextSync() throws Exception {
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        server.stop();
        SyncManager.getInstance(LocalCloud.app()).requestSync("sms_raw.json");
        LocalCloud.settle();
        server = CloudServer.start(string(R.string.cloud_endpoint));
        putRemote("sms_raw.json", new JSONObject());
        SyncManager.getInstance(LocalCloud.app()).syncDefaultFiles(true, false);
        LocalCloud.waitFor(() -> server.getObject("myfleksy", key("sms_raw.json")) == null);
    }

    @Test
    public void storeRecordIsWrittenAndReadBack() throws Exception {
        CloudAccounts.setAccountEmail(LocalCloud.app(), EMAIL);
        Bundle record = new Bundle();
        record.putInt("remaining_days", 12);
        record.putBoolean("tutorial_shown", true);
        record.putStringArrayList("free_themes", new ArrayList<>(Arrays.asList("blue", "red")));
        final boolean[] written = new boolean[1];
        SyncManager.getInstance(LocalCloud.app()).queueBundleSync(record, new CloudStore.UpdateCallback() {
            @Override
            public void onFailure(Exception exception) {
            }

            @Override
            public void onSuccess() {
                written[0] = true;
            }
        });
        LocalCloud.waitFor(() -> written[0]);
        final Bundle[] read = new Bundle[1];
        SyncManager.getInstance(LocalCloud.app()).queueFileSync(new CloudStore.QueryCallback() {
            @Override
            public void onNotFound() {
                read[0] = new Bundle();
            }

            @Override
            public void onResult(Bundle bundle) {
                read[0] = bundle;
            }
        });
        LocalCloud.waitFor(() -> read[0] != null);
        assertEquals(12, read[0].getInt("remaining_days"));
        assertTrue(read[0].getBoolean("tutorial_shown"));
        assertEquals(new java.util.HashSet<>(Arrays.asList("blue", "red")), new java.util.HashSet<>(read[0].getStringArrayList("free_themes")));
    }
}
