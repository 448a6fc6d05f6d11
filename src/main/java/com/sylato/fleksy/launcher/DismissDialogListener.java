/*
 * Dialog button listener whose only action on a click is to dismiss the dialog it belongs to.
 */
package com.sylato.fleksy.launcher;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {

    DismissDialogListener(FLLauncher2Activity activity) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
