/*
 * Handles the positive button by finding the checked account and passing it, with the mail
 * checkbox state, to the picker.
 */
package com.sylato.fleksy.personalization.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.RadioButton;

final class AccountPickerPositiveListener implements DialogInterface.OnClickListener {
  private AccountPickerDialog picker;
  private Activity activity;

  AccountPickerPositiveListener(AccountPickerDialog picker, Activity activity) {
    this.picker = picker;
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String selectedAccount = null;
    int i = 0;
    // The last checked button wins, and RadioGroup allows only one. If none is checked,
    // selectedAccount stays null: nothing is saved and onPickerClosed is not called, although the
    // builder's button still closes the dialog.
    while (i < this.picker.accountList.getChildCount()) {
      RadioButton radioButton = (RadioButton) this.picker.accountList.getChildAt(i);
      String candidate;
      if (radioButton.isChecked()) {
        candidate = radioButton.getText().toString();
      } else {
        candidate = selectedAccount;
      }
      i++;
      selectedAccount = candidate;
    }
    boolean includeMail = this.picker.includeMailCheckbox.isChecked();
    if (selectedAccount != null) {
      this.picker.onAccountChosen(this.activity, selectedAccount, includeMail);
      this.picker.onPickerClosed();
    }
  }
}
