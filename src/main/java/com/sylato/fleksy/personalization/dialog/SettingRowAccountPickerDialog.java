/*
 * An account picker for a SettingRowView that, once the base sign-in steps finish, calls the row's
 * onSelected so its action runs right after signing in.
 */
package com.sylato.fleksy.personalization.dialog;

import android.app.Activity;

final class SettingRowAccountPickerDialog extends AccountPickerDialog {
  private SettingRowView row;

  SettingRowAccountPickerDialog(SettingRowView row, Activity inActivity) {
    super(inActivity);
    this.row = row;
  }

  @Override
  public final void onAccountChosen(Activity activity, String account, boolean emailSubscription) {
    super.onAccountChosen(activity, account, emailSubscription);
    this.row.onSelected();
  }
}
