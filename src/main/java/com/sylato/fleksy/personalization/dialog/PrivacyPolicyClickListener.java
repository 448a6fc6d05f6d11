package com.sylato.fleksy.personalization.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the privacy policy from the account picker.
 */
final class PrivacyPolicyClickListener implements View.OnClickListener {
    private final AccountPickerDialog dialog;
    private final Context context;

    PrivacyPolicyClickListener(AccountPickerDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.typewell.example")));
    }
}
