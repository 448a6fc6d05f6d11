package com.imojiapp.imoji.sdk;

/**
 * Stand-in for the Imoji SDK's result callback: a search gives a List of Imoji, a failure a
 * message.
 */
public interface Callback {

    void onSuccess(Object result);

    void onFailure(Object error);
}
