package com.sylato.fleksy.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.sylato.fleksy.cloud.datacollection.DataCollectionService;
import com.sylato.fleksy.cloud.datacollection.DataCollectionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;

/** Typing data: engine streams kept in SQLite, uploaded once six are complete and the user opted in. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest extends LocalCloud {

    private static final String KEY = "com.sylato.fleksy.datacollection.intent.";

    @Before
    public void setUp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Sends one action the way the keyboard does and runs the service on it. */
    private void action(int action, Bundle extras) throws Exception {
        DataCollectionService.startAction(app, action, extras);
        Intent intent = shadowOf(LocalCloud.app()).getNextStartedService();
        DataCollectionService service = Robolectric.buildService(DataCollectionService.class, intent).create().get();
        Method handle = DataCollectionService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
    }

    private void stream(int n) throws Exception {
        Bundle start = new Bundle();
        start.putString(KEY + "language.key", "en-US");
        action(0, start);
        Bundle append = new Bundle();
        append.putByteArray(KEY + "stream.key", ("typing stream number " + n).getBytes());
        action(1, append);
        Bundle end = new Bundle();
        end.putString(KEY + "sha1.key", "5ha" + n);
        action(2, end);
    }

    @Test
    public void sixCompleteStreamsAreUploadedWhenOptedIn() throws Exception {
        DataCollectionUtil.setDataCollectionEnabled(app, true);
        for (int i = 0; i < 5; i++) {
            stream(i);
        }
        action(3, null);
        assertTrue(server.keys("data.collection.raw").isEmpty());

        stream(5);
        action(3, null);
        assertEquals(6, server.keys("data.collection.raw").size());
        assertTrue(server.keys("data.collection.raw").contains("1.0/en-US/5ha5"));
        assertEquals("typing stream number 5", new String(server.getObject("data.collection.raw", "1.0/en-US/5ha5")));
    }

    @Test
    public void nothingIsUploadedWithoutTheOptInOrOffWifi() throws Exception {
        DataCollectionUtil.setDataCollectionEnabled(app, false);
        for (int i = 0; i < 6; i++) {
            stream(i);
        }
        action(3, null);
        assertTrue(server.keys("data.collection.raw").isEmpty());

        DataCollectionUtil.setDataCollectionEnabled(app, true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        action(3, null);
        assertTrue(server.keys("data.collection.raw").isEmpty());
    }
}
