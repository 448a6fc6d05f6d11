/*
 * Keeps the signed-in Google account email in default shared preferences, where an empty string
 * means signed out, and runs the steps that follow a sign-in. signIn stores the email before
 * starting the purchase sync, file sync, billing query, analytics and achievement unlock, so the
 * file sync, which checks isSignedIn, is not skipped. The remaining helpers list Google accounts,
 * launch the account chooser, check for telephony and build confirmation dialogs.
 */
package com.sylato.fleksy.cloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.sylato.fleksy.cloud.datacollection.DataCollectionUtil;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.BillingManager;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

public final class CloudAccounts {
    private static int accountPickerRequestCode = 135;

    public static String getAccountEmail(Context context) {
        // Defaults to the empty string rather than null, so isSignedIn can call isEmpty without a
        // null check.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.personalization_email_address), "");
    }

    public static boolean isSignedIn(Context context) {
        return !getAccountEmail(context).isEmpty();
    }

    public static void setAccountEmail(Context context, String email) {
        // commit writes to disk before returning and reports success as a boolean, which is
        // ignored here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.personalization_email_address), email).commit();
    }

    public static void clearAccountEmail(Context context) {
        setAccountEmail(context, "");
    }

    public static void signIn(Activity activity, String accountEmail) {
        setAccountEmail(activity, accountEmail);
        DataCollectionUtil.setDataCollectionEnabled(activity, true);
        InventoryManager.getInstance(activity).syncCloudPurchases();
        // force is true, so the four-hour interval check in syncFilesIfDue is skipped;
        // mobileNetworkAllowed is false, and these are all five names listed in SyncFiles.
        SyncManager.getInstance(activity).syncFilesIfDue(true, false,
                new String[]{"achievements.json", "store.json", "user_dictionary.json", "auto_learned.json",
                        "extensions_backup.json"});

        BillingManager billingManager = new BillingManager(activity);
        billingManager.setRestoring(false);
        billingManager.queryInventory(false);

        EventTracker settings = EventTracker.getInstance(activity);
        settings.updateUserEmail();
        settings.trackEvent(R.string.analytics_event_cloud_signin);

        AchievementUtils.showUnlock(activity, Achievement.CLOUD_LIFE, 1, false);
    }

    public static Account[] getGoogleAccounts(Context context) {
        // AccountManager returns an empty array, not null, when no Google account is on the
        // device.
        return AccountManager.get(context).getAccountsByType("com.google");
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    public static void pickAccount(Activity activity) {
        // Restricts the chooser to Google accounts with none preselected; the result returns to
        // the activity's onActivityResult under request code 135, equal to
        // accountPickerRequestCode.
        activity.startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, activity.getString(R.string.cloud_account_picker_desc), null, null, null),
                135);
    }

    /**
     * Subclasses supply onConfirm, run when the positive button is pressed, while the negative
     * button only dismisses; callers still call create or show on the builder.
     */
    public static abstract class ConfirmationDialog extends AlertDialog.Builder {
        public abstract void onConfirm();

        public ConfirmationDialog(Context context, int titleResId, int iconResId, int messageResId) {
            super(context);
            setIcon(iconResId);
            setTitle(titleResId);
            setMessage(messageResId);

            // self names this builder so the anonymous listener can reach the subclass's
            // onConfirm.
            final ConfirmationDialog self = this;
            setPositiveButton(R.string.delete_dialog_positive_label, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    self.onConfirm();
                }
            });

            setNegativeButton(R.string.delete_dialog_negative_label, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * File names synced to the cloud: signIn requests all five, while SyncManager.syncDefaultFiles
     * requests all but store.json.
     */
    public static final class SyncFiles {
        private static String userDictionaryFile = "user_dictionary.json";
        private static String autoLearnedFile = "auto_learned.json";
        private static String achievementsFile = "achievements.json";
        private static String extensionsBackupFile = "extensions_backup.json";
        private static String storeFile = "store.json";
    }
}
