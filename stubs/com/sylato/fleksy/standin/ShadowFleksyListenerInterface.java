package com.sylato.fleksy.standin;

import com.sylato.fleksy.api.FleksyListenerInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native side of FleksyListenerInterface (library "Fleksy", not served): the
 * constructor loads no library and calls Init(), which makes this listener the one the stand-in
 * engine (StandInEngine) calls back.
 */
@Implements(FleksyListenerInterface.class)
public class ShadowFleksyListenerInterface {
    @RealObject
    private FleksyListenerInterface realListener;

    @Implementation
    protected void __constructor__(String libraryPath, boolean loadNative) {
        realListener.Init();
    }

    @Implementation
    protected void Init() {
        StandInEngine.get().listener = realListener;
    }
}
