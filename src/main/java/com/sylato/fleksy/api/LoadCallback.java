package com.sylato.fleksy.api;

/**
 * Callback notified when the engine has finished loading.
 */
public abstract class LoadCallback {

    /**
     * Called on the thread that ran the load, including after a failed loadResources().
     */
    public abstract void onLoaded();

}
