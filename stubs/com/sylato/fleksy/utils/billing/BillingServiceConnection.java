package com.sylato.fleksy.utils.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for the Google Play billing sample's service connection (not served as a library).
 * Play's billing service cannot be had here, so a connection reports billing as unavailable.
 */
class BillingServiceConnection implements ServiceConnection {
    private final IabHelper helper;
    private final SetupListener listener;

    BillingServiceConnection(IabHelper helper, SetupListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (!helper.disposed && listener != null) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.service = null;
    }
}
