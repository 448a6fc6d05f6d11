package com.sylato.fleksy.lib.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashActivityTest {

    @Test
    public void rethrowsTheNativeErrorWithNativeFramesFirst() {
        NativeError.natSt = new StackTraceElement[]{new StackTraceElement("libFleksy", "crash", "engine.cpp", 42)};
        NativeError error = new NativeError("SIGSEGV", 7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NativeCrashActivity.class).putExtra("error", error);
        try {
            Robolectric.buildActivity(NativeCrashActivity.class, intent).create();
            fail("no crash");
        } catch (NativeError thrown) {
            assertEquals("SIGSEGV in thread 7", thrown.getMessage());
            assertEquals("libFleksy", thrown.getStackTrace()[0].getClassName());
        }
    }
}
