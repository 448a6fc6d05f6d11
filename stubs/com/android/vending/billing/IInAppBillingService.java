package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's in-app billing v3 service interface (the Play store's AIDL, not
 * served as a library): only the buy-intent call the legacy upgrade screen makes.
 */
public interface IInAppBillingService {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;
}
