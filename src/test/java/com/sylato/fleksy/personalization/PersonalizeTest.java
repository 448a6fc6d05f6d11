package com.sylato.fleksy.personalization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylato.fleksy.cloud.LocalCloud;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.localserver.TimelineServer;
import com.sylato.fleksy.settings.activities.PersonalizeActivity;
import com.sylato.fleksy.standin.StandInEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The Personalize screen: a source tap imports the frequent words into the store and the engine. */
@RunWith(RobolectricTestRunner.class)
public class PersonalizeTest extends LocalCloud {

    /** The sent text messages of the device. */
    public static final class SentSms extends ContentProvider {
        static List<String> bodies = Arrays.asList(
                "Hello there, see you soon", "hello hello again", "ok ok ok ok", "later later");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"body"});
            for (String body : bodies) {
                cursor.addRow(new Object[]{body});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(SentSms.class, "sms");
        shadowOf(LocalCloud.app().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
    }

    private static View row(PersonalizeActivity activity, int titleRes) {
        ViewGroup rows = activity.findViewById(R.id.frame_container);
        String title = activity.getString(titleRes);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = rows.getChildAt(i).findViewById(R.id.personalize_title_text);
            if (text != null && text.getText().toString().equals(title)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Runs the next service the app started (PersonalizationService or a source's service) on its intent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void runStartedService() throws Exception {
        LocalCloud.waitFor(() -> !LocalCloud.startedServices.isEmpty());
        Intent intent = LocalCloud.startedServices.remove(0);
        Class type = Class.forName(intent.getComponent().getClassName());
        Object service = Robolectric.buildService(type, intent).create().get();
        java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    @Test
    public void smsSourceImportsFrequentWordsIntoStoreAndEngine() throws Exception {
        PersonalizeActivity activity = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();
        row(activity, R.string.sms_preference_title).performClick();
        assertEquals(activity.getString(R.string.preference_working_summary),
                ((TextView) row(activity, R.string.sms_preference_title).findViewById(R.id.personalize_detail_text)).getText().toString());
        runStartedService();

        // sms keeps words seen more than twice and longer than two letters
        LocalCloud.waitFor(() -> StandInEngine.get().isUserWord("hello"));
        List<String> words = PersonalizationStore.getWords(activity);
        assertEquals(Arrays.asList("hello"), words);
        assertTrue(PersonalizationStore.getEnabledSources(activity).contains("sms"));
        assertEquals(activity.getString(R.string.preference_updated_summary),
                ((TextView) row(activity, R.string.sms_preference_title).findViewById(R.id.personalize_detail_text)).getText().toString());
    }

    @Test
    public void offlineTapOnlyShowsTheNoInternetToast() throws Exception {
        shadowOf((android.net.ConnectivityManager) LocalCloud.app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        PersonalizeActivity activity = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();
        row(activity, R.string.sms_preference_title).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.no_internet_toast), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(LocalCloud.app()).getNextStartedService());
    }

    @Test
    public void gmailImportsTheReplyTextOfTheLastSentMessages() throws Exception {
        String email = "ann@example.com";
        LocalMail mail = LocalMail.start(LocalCloud.app());
        try {
            CloudAccounts.setAccountEmail(LocalCloud.app(), email);
            mail.put(email, "INBOX", "received received received received received");
            mail.put(email, "Sent", "ancient ancient ancient ancient ancient");
            for (int i = 0; i < 150; i++) {
                mail.put(email, "Sent", "lovely day\nOn Monday Bob wrote:\n> quoted quoted quoted quoted\n"
                        + "---------- Forwarded message ----------\nforward forward forward forward",
                        "attached attached attached attached attached");
            }
            PersonalizeActivity activity = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();
            row(activity, R.string.gmail_preference_title).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
            runStartedService();
            runStartedService();

            // mail keeps words of over four letters seen at least four times, in the bodies of the last 150 sent
            LocalCloud.waitFor(() -> StandInEngine.get().isUserWord("lovely"));
            assertEquals(Arrays.asList("lovely"), PersonalizationStore.getWords(activity));
            assertTrue(PersonalizationStore.getEnabledSources(activity).contains("gmail"));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void twitterImportsTheFrequentWordsOfTheSignedInUsersTweets() throws Exception {
        TimelineServer timeline = TimelineServer.start(LocalCloud.app().getString(R.string.twitter_api_url));
        try {
            for (String place : new String[]{"walk", "park", "beach", "lake", "hill"}) {
                timeline.putTweet("local", "sunny " + place);
                timeline.putTweet("someone", "rainy rainy");
            }
            PersonalizeActivity activity = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();
            row(activity, R.string.twitter_preference_title).performClick();
            runStartedService();

            // tweets keep words seen more than four times
            LocalCloud.waitFor(() -> StandInEngine.get().isUserWord("sunny"));
            assertEquals(Arrays.asList("sunny"), PersonalizationStore.getWords(activity));
            assertTrue(PersonalizationStore.getEnabledSources(activity).contains("twitter"));
        } finally {
            timeline.stop();
        }
    }

    @Test
    public void deleteClearsTheLocalSources() throws Exception {
        PersonalizationStore.saveWords(LocalCloud.app(), "gmail", new java.util.HashSet<>(Arrays.asList("bonjour")), true);
        PersonalizeActivity activity = Robolectric.buildActivity(PersonalizeActivity.class).setup().get();
        activity.onMenuItemSelected(R.id.menu_delete);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(PersonalizationStore.getWords(activity).isEmpty());
        assertTrue(PersonalizationStore.getEnabledSources(activity).isEmpty());
    }
}
