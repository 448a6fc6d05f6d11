/*
 * Click listener for the gift dialog's unlock button; pressing it only dismisses the dialog.
 */
package com.sylato.fleksy.launcher;

import android.content.DialogInterface;

final class UnlockDialogDismissListener implements DialogInterface.OnClickListener {

    UnlockDialogDismissListener(FLLauncherActivity activity) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
