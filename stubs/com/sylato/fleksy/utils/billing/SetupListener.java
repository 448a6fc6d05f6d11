package com.sylato.fleksy.utils.billing;

/**
 * Stand-in for the Google Play billing sample's setup callback (not served as a library).
 */
interface SetupListener {
    void onSetupFinished(IabResult result);
}
