/*
 * Forwards a cancel of the picker, such as the back key, to onDialogDismissed, so it ends the same
 * way as the negative button.
 */
package com.sylato.fleksy.personalization.dialog;

import android.content.DialogInterface;

final class AccountPickerCancelListener implements DialogInterface.OnCancelListener {
  private AccountPickerDialog picker;

  AccountPickerCancelListener(AccountPickerDialog picker) {
    this.picker = picker;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    this.picker.onDialogDismissed(dialog);
  }
}
