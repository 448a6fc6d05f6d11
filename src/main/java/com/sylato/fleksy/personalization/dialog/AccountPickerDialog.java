/*
 * Builds the sign-in dialog that lets the user pick one of the device's Google accounts, opt in to
 * a mail subscription and open the privacy policy. The positive listener reads the checked radio
 * button and the checkbox back from the package-private fields and calls onAccountChosen.
 * onAccountChosen records the account and starts the cloud, billing and analytics work that
 * depends on it. Cancel and the negative button reach onPickerClosed through onDialogDismissed,
 * and the positive button calls it after a choice.
 */
package com.sylato.fleksy.personalization.dialog;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sylato.fleksy.cloud.sync.CloudAccounts;
import com.sylato.fleksy.cloud.sync.SyncManager;
import com.sylato.fleksy.extensionbar.FontManager;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.ui.views.widgets.AutoSizeTextView;
import com.sylato.fleksy.utils.SubscriptionApi;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.fleksy.utils.billing.BillingManager;
import com.sylato.fleksy.utils.billing.InventoryManager;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;

public class AccountPickerDialog extends AlertDialog.Builder {
  /**
   * Read by AccountPickerPositiveListener, which takes the text of the checked button as the
   * account name.
   */
  RadioGroup accountList;
  /**
   * Starts checked; its state is passed to onAccountChosen as emailSubscription.
   */
  CheckBox includeMailCheckbox;

  public AccountPickerDialog(Activity inActivity) {
    super(inActivity);
    Account[] accounts = CloudAccounts.getGoogleAccounts(inActivity);
    setTitle(inActivity.getString(R.string.account_picker_title));
    setIcon(R.drawable.personalization);
    setView(buildContent(accounts, inActivity));
    setPositiveButton(R.string.account_picker_positive_label, new AccountPickerPositiveListener(this, inActivity));
    setNegativeButton(R.string.account_picker_negative_label, new AccountPickerNegativeListener(this));
    setOnCancelListener(new AccountPickerCancelListener(this));
  }

  private View buildContent(Account[] accounts, Context context) {
    LinearLayout content = new LinearLayout(context);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER);
    this.accountList = new RadioGroup(context);
    this.accountList.setPadding(60, 10, 10, 0);
    // The layout params -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    this.accountList.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
    this.accountList.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    content.addView(this.accountList);
    LinearLayout layout = new LinearLayout(context);
    layout.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
    layout.setOrientation(LinearLayout.HORIZONTAL);
    AutoSizeTextView emailListWarning = new AutoSizeTextView(context);
    emailListWarning.setText(context.getString(R.string.email_list_warning));
    emailListWarning.setTypeface(FontManager.getInstance(context).getTypeface(FontManager.FontType.ANDROID));
    this.includeMailCheckbox = new CheckBox(context);
    this.includeMailCheckbox.setChecked(true);
    layout.addView(this.includeMailCheckbox);
    layout.addView(emailListWarning);
    layout.setPadding(0, 10, 0, 10);
    content.addView(layout);
    AutoSizeTextView pp = new AutoSizeTextView(context);
    pp.setText(context.getString(R.string.pp));
    pp.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
    pp.setPaintFlags(pp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    pp.setOnClickListener(new PrivacyPolicyClickListener(this, context));
    content.addView(pp);
    // The buttons are added last but go into accountList, which was added to content first, so the
    // accounts appear above the checkbox and link. RadioGroup keeps at most one of them checked.
    for (Account account : accounts) {
      RadioButton button = new RadioButton(context);
      button.setText(account.name);
      this.accountList.addView(button);
    }
    return content;
  }

  public void onAccountChosen(Activity activity, String account, boolean emailSubscription) {
    // The email is saved first because subscribe below reads it back through getAccountEmail.
    CloudAccounts.setAccountEmail(activity, account);
    // Signing in also turns on the data collection preference, committed synchronously.
    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.dataCollect_key), true)
        .commit();
    InventoryManager.getInstance(activity).syncCloudPurchases();
    if (emailSubscription) {
      SubscriptionApi.subscribe(activity, CloudAccounts.getAccountEmail(activity));
    }
    // Syncs the six named cloud files for the newly set account.
    SyncManager.getInstance(activity).syncFilesIfDue(true, false,
        new String[]{"achievements.json", "store.json", "user_dictionary.json", "auto_learned.json", "personalization_dictionary.json", "extensions_backup.json"});
    BillingManager billingManager = new BillingManager(activity);
    billingManager.setRestoring(false);
    billingManager.queryInventory(false);
    EventTracker.getInstance(activity).updateUserEmail();
    AchievementUtils.showUnlock(activity, Achievement.CLOUD_LIFE, 1, false);
  }

  /**
   * Called by the cancel and negative listeners; it forwards to onPickerClosed.
   */
  public void onDialogDismissed(DialogInterface dialog) {
    onPickerClosed();
  }

  /**
   * Empty hook for subclasses. It runs after a completed choice and after a cancel or negative
   * press, but not when the positive button is pressed with no account checked.
   */
  public void onPickerClosed() {

  }
}
