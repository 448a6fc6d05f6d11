/*
 * Lists the sources that personalization can learn from (SMS, the device dictionary, Twitter and
 * Gmail) and starts a sync for the source the user taps. Each row shows a done badge and an
 * updated summary when its key is in the enabled-source list read from PersonalizationStore. A
 * local broadcast reloads that list and redraws the rows. Twitter is authorized through
 * TwitterAuthClient, and Gmail goes through the account picker, then TokenFetchTask, before
 * PersonalizationService runs. Results from those screens come back through onActivityResult,
 * which needs selectedAccount to stay set between the picker and any auth recovery. The trash menu
 * clears all sources after the user confirms.
 */
package com.sylato.fleksy.settings.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.cloud.sync.SyncManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.personalization.PersonalizationService;
import com.sylato.fleksy.personalization.PersonalizationStore;
import com.sylato.fleksy.settings.activities.base.BaseListActivity;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.FleksyUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.t;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Supplies the list base class with its layouts, its row data and the view ids to bind, and
 * handles row taps, the menu and the results of the auth screens.
 */
public class PersonalizeActivity extends BaseListActivity {

    /**
     * File names passed to SyncManager.requestSync when the user deletes personalization data
     * while signed in and online.
     */
    private static final String[] DATA_FILES = new String[] {
            "personalization_dictionary.json",
            "sms_raw.json",
            "dictionary_raw.json",
            "facebook_raw.json",
            "twitter_raw.json",
            "gmail_raw.json"
    };

    /**
     * Positions in item.itemViews, in the same order as getItemViewIds: icon, title, then detail
     * text.
     */
    private static final int INDEX_FIRST = 0;
    private static final int INDEX_SECOND = 1;
    private static final int INDEX_THIRD = 2;

    /**
     * Request codes that onActivityResult switches on; results with the Twitter code are handed to
     * twitterAuthClient.
     */
    private static final int REQUEST_PICK_ACCOUNT = 1001;
    private static final int REQUEST_RECOVER_AUTH = 1002;
    private static final int REQUEST_TWITTER_AUTH = 140;

    /**
     * Row data built in onCreate; the SMS entry must stay at index 0 because getItems drops that
     * index on devices without telephony.
     */
    private SourceItem[] sources;
    /**
     * Keys of the sources already personalized; bindItem checks each row's key against this list.
     */
    private ArrayList<String> enabledSources;
    /**
     * Account name picked for Gmail, kept so that the auth-recovery result can retry the token
     * fetch with the same account.
     */
    private String selectedAccount;
    private TwitterAuthClient twitterAuthClient;
    private BroadcastReceiver updateReceiver;

    /**
     * Reads the enabled list again and redraws the rows, so the badges and summaries match the
     * store after a sync or a clear.
     */
    private void reloadSources() {
        enabledSources = PersonalizationStore.getEnabledSources(PersonalizeActivity.this);
        refreshList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sources are built before super.onCreate so getItems has data if the base class asks for
        // items during its own onCreate.
        sources = new SourceItem[] {
                new SourceItem("sms", R.string.sms_preference_title,
                        R.color.black_personalization, R.string.icon_personalization_sms),
                new SourceItem("device", R.string.user_dictionary_preference_title,
                        R.color.green_personalization, R.string.icon_personalization_device),
                new SourceItem("twitter", R.string.twitter_preference_title,
                        R.color.blue_personalization2, R.string.icon_settings_twitter),
                new SourceItem("gmail", R.string.gmail_preference_title,
                        R.color.red_personalization, R.string.icon_personalization_gmail)
        };

        // Read before super.onCreate for the same reason, since bindItem calls contains on this
        // list and would fail on null.
        enabledSources = PersonalizationStore.getEnabledSources(PersonalizeActivity.this);
        super.onCreate(savedInstanceState);

        twitterAuthClient = new TwitterAuthClient();

        // Any broadcast on the personalization update action reloads the enabled sources; the
        // intent's contents are not read.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadSources();
            }
        };
        LocalBroadcastManager.getInstance(PersonalizeActivity.this).registerReceiver(updateReceiver,
                new IntentFilter("com.sylato.fleksy.personalization.update.broadcast"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate, so a broadcast after the activity is gone
        // does not call reloadSources on it.
        LocalBroadcastManager.getInstance(PersonalizeActivity.this).unregisterReceiver(
                updateReceiver);
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.activity_list_base_layout;
    }

    @Override
    public final int getItemLayoutResId() {
        return R.layout.layout_personalize_listitem;
    }

    @Override
    public final Object[] getItems() {
        // Without telephony the SMS entry at index 0 is dropped; for example, four sources give
        // three rows: device, Twitter and Gmail.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return sources;
        } else {
            return Arrays.copyOfRange(sources, 1, sources.length);
        }
    }

    @Override
    public final int[] getItemViewIds() {
        return new int[]{R.id.personalize_icon, R.id.personalize_title_text,
                R.id.personalize_detail_text};
    }

    @Override
    public final int[] getActionViewIds() {
        return new int[0];
    }

    @Override
    public final boolean hasAddInput() {
        return false;
    }

    @Override
    public final int getMenuResId() {
        return R.menu.menu_trash;
    }

    @Override
    public final void bindItem(ListItemHolder item, Object itemData) {
        final SourceItem source = (SourceItem) itemData;
        // Matching is by exact key string, so a row counts as enabled only if the store holds its
        // key, such as "twitter".
        final boolean enabled = enabledSources.contains(source.key);

        // An enabled row shows the done glyph drawn with the keyboard icon font, and a disabled
        // row shows its own glyph from the settings icon font.
        int iconRes = enabled ? R.string.icon_done : source.iconResId;
        FontManager.FontType type;

        if (enabled) {
            type = FontManager.FontType.ICONS_KEYBOARD;
        } else {
            type = FontManager.FontType.ICONS_SETTINGS;
        }

        // Builds a round badge of the dimen size with a white glyph on the source's color.
        Bitmap icon = FleksyUtils.createBadgeBitmap(this,
                (int) getResources().getDimension(R.dimen.settings_circular_badge_size),
                iconRes, R.color.flwhite_true, source.colorResId, type);
        ((ImageView) item.itemViews[INDEX_FIRST]).setImageBitmap(icon);
        ((TextView) item.itemViews[INDEX_SECOND]).setText(source.titleResId);

        // Picks the updated summary for an enabled row and the default summary otherwise.
        int textRes = enabled ? R.string.preference_updated_summary :
                R.string.preference_default_summary;
        ((TextView) item.itemViews[INDEX_THIRD]).setText(textRes);

        // The device entry is shown greyed out with its own summary
        if (source.key.equalsIgnoreCase("device")) {
            // These lines run after the summary above, so the device row always shows its own
            // summary whether or not it is enabled.
            item.itemViews[INDEX_SECOND].setEnabled(false);
            item.itemViews[INDEX_THIRD].setEnabled(false);
            ((TextView) item.itemViews[INDEX_THIRD]).setText(R.string.device_preference_default_summary);
        }
    }

    @Override
    public final boolean onMenuItemSelected(int itemId) {
        switch (itemId) {
            case R.id.menu_delete: {
                final Context context = this;
                // Nothing is cleared until the user confirms the dialog.
                new CloudAccounts.ConfirmationDialog(context,
                        R.string.delete_dialog_personalization_title, R.drawable.personalization,
                        R.string.delete_dialog_personalization_message) {
                    @Override
                    public void onConfirm() {
                        // A sync of the data files is requested first, and only when the user is
                        // signed in and the network is up; otherwise the local clear still
                        // happens.
                        if (CloudAccounts.isSignedIn(context) &&
                                DeviceUtils.isNetworkAvailable(false, context, false)) {
                            SyncManager.getInstance(context).requestSync(DATA_FILES);
                        }
                        // Clears every source in the store, then reloads so that all rows drop
                        // their done badges at once.
                        PersonalizationStore.clearSources(context, true);
                        reloadSources();
                    }
                }.show();
                return true;
            }
            default:
                // Returns false for any other menu id, leaving it unhandled here.
                return false;
        }
    }

    @Override
    public final void onItemClick(View view, Object listData) {
        SourceItem source = (SourceItem) listData;
        // The tap is logged with the source key even when the network check below fails.
        EventTracker.getInstance(this).trackEventWithStringProperty(
                R.string.analytics_event_personalized, R.string.analytics_event_prop_source,
                source.key);

        final TextView detail = (TextView) view.findViewById(R.id.personalize_detail_text);
        // Every source needs the network; when offline only the toast is shown and nothing starts.
        if (DeviceUtils.isNetworkAvailable(false, this, false)) {
            // There is no case for "device", so tapping that row only logs the event.
            switch(source.key) {
                case "sms": {
                    PersonalizationService.startSync(this, "sms");
                    detail.setText(R.string.preference_working_summary);
                    break;
                }
                case "twitter": {
                    final Activity activity = this;
                    // The sync starts only in the success callback, after Twitter authorization
                    // returns a session.
                    twitterAuthClient.authorize(this, new Callback<TwitterSession>() {
                        @Override
                        public void success(Result<TwitterSession> result) {
                            PersonalizationService.startSync(activity, "twitter");
                            detail.setText(R.string.preference_working_summary);
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            t.a().d().b();
                        }
                    });
                    break;
                }
                case "gmail": {
                    // The Gmail path needs Google Play services; if it is unavailable the user
                    // gets a toast and no picker opens.
                    int playServiceAvailability =
                            GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (playServiceAvailability == ConnectionResult.SUCCESS) {
                        // The picker is limited to accounts of the "com.google" type, and its
                        // result comes back under REQUEST_PICK_ACCOUNT.
                        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                                new String[] {"com.google"}, false, null, null, null, null);
                        startActivityForResult(intent, REQUEST_PICK_ACCOUNT);

                        // The working summary is set as soon as the picker opens, before any
                        // account or token exists.
                        detail.setText(R.string.preference_working_summary);
                    } else {
                        FleksyUtils.showToastFromResource(R.string.no_playservices_toast, this);
                    }
                    break;
                }
            }
        } else {
            FleksyUtils.showToastFromResource(R.string.no_internet_toast, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes that match no case are ignored after the super call.
        switch (requestCode) {
            case REQUEST_PICK_ACCOUNT: {
                // Receiving a result from the AccountPicker
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    // The name is stored in the field so that a later REQUEST_RECOVER_AUTH result
                    // can retry with the same account.
                    selectedAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (selectedAccount != null) {
                        // With the account name acquired, go get the auth token
                        new TokenFetchTask(PersonalizeActivity.this).execute(selectedAccount);
                    }
                }
                break;
            }
            case REQUEST_RECOVER_AUTH: {
                // Receiving a result that follows a recoverable auth error, try auth again
                if (resultCode == RESULT_OK && selectedAccount != null) {
                    // Runs the token fetch again for the account picked earlier, once the user has
                    // resolved the auth problem.
                    new TokenFetchTask(PersonalizeActivity.this).execute(selectedAccount);
                }
                break;
            }
            case REQUEST_TWITTER_AUTH: {
                // Passes the result on so the callback given to authorize in onItemClick can run.
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Fetches a Gmail OAuth token off the main thread, because GoogleAuthUtil.getToken blocks, and
     * then starts the Gmail sync with that token.
     */
    private final class TokenFetchTask extends AsyncTask<String, Void, Void> {

        private Activity activity;

        public TokenFetchTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(String... selectedAccount) {
            // Asks for read-only Gmail access in the "oauth2:" scope format that
            // GoogleAuthUtil.getToken accepts.
            String SCOPE = "oauth2: https://www.googleapis.com/auth/gmail.readonly";
            String scopes = SCOPE;
            String token = null;

            try {
                // Uses the first account name passed to execute and the outer activity's
                // application context.
                token = GoogleAuthUtil.getToken(getApplicationContext(), selectedAccount[0],
                        scopes);

                Bundle bundle = new Bundle();
                // PersonalizationService gets the token in the extras bundle under this key.
                bundle.putString("com.sylato.fleksy.personalization.intent.token.key", token);
                PersonalizationService.startSyncWithExtras(activity, "gmail",
                        bundle);
            } catch (UserRecoverableAuthException e) {
                // The user has to resolve the problem first; the result comes back
                // with REQUEST_RECOVER_AUTH.
                activity.startActivityForResult(e.getIntent(), REQUEST_RECOVER_AUTH);
            } catch (Exception e) {
                e.toString();
            }

            return null;
        }
    }

    /**
     * Holds one source's key, which is used for the store, the analytics event and the switch in
     * onItemClick, along with its title, color and icon resources.
     */
    private final class SourceItem {
        private final String key;
        private final int iconResId;
        private final int titleResId;
        private final int colorResId;

        /**
         * The parameters come in the order title, color, icon, which is not the field order, so
         * the calls in onCreate must follow this signature.
         */
        public SourceItem(String key, int titleId, int colorResId, int iconResId) {
            this.key = key;
            this.iconResId = iconResId;
            this.titleResId = titleId;
            this.colorResId = colorResId;
        }
    }
}
