/*
 * Handles the negative button by closing the dialog and reporting it through onDialogDismissed.
 * dismiss does not fire the cancel listener, so the hook runs only once.
 */
package com.sylato.fleksy.personalization.dialog;

import android.content.DialogInterface;

final class AccountPickerNegativeListener implements DialogInterface.OnClickListener {
  private AccountPickerDialog picker;

  AccountPickerNegativeListener(AccountPickerDialog picker) {
    this.picker = picker;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    this.picker.onDialogDismissed(dialog);
  }
}
