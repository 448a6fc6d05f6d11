/*
 * Receives broadcasts and ignores them, since onReceive returns without using its context or
 * intent.
 */
package com.sylato.fleksy.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Nothing to do.
    }
}
