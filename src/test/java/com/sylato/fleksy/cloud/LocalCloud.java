package com.sylato.fleksy.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.localserver.CloudServer;
import com.sylato.fleksy.utils.Singletons;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The local cloud server for a test, fresh app singletons, and waiting on background work. A test
 * class that extends it has the server started before each test and stopped after it.
 */
public abstract class LocalCloud {

    protected CloudServer server;
    protected Context app;

    @Before
    public void startCloud() throws Exception {
        server = start();
        app = app();
    }

    @After
    public void stopCloud() throws Exception {
        try {
            settle();
        } finally {
            server.stop();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the server named by the cloud_endpoint setting and resets the app's singletons. */
    public static CloudServer start() throws Exception {
        Singletons.resetAll();
        startedServices.clear();
        return CloudServer.start(app().getString(R.string.cloud_endpoint));
    }

    /** Runs the main looper (and any transfer service started meanwhile) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                if (started.getComponent() != null
                        && started.getComponent().getClassName().equals(TransferService.class.getName())) {
                    Robolectric.buildService(TransferService.class, started).create().startCommand(0, 1);
                } else {
                    startedServices.add(started);
                }
            }
            Thread.sleep(30);
        }
    }

    /**
     * Waits until no background task of the app runs or waits any more, so that none of a test's
     * syncs reaches the next test's fresh singletons.
     */
    public static void settle() throws InterruptedException {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = new int[1];
        waitFor(() -> (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? ++quiet[0] : (quiet[0] = 0)) > 5);
    }

    /** Services other than the transfer service started while waiting. */
    public static final java.util.List<Intent> startedServices = new java.util.ArrayList<>();
}
