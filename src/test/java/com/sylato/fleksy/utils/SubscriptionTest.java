package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.localserver.SubscriberServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    private Application app;
    private SubscriberServer server;

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        app = RuntimeEnvironment.getApplication();
        server = SubscriberServer.start(app.getString(R.string.subscription_api_url));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitForRequests(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (server.requests().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void aNewEmailIsAddedAndAKnownOneUpdated() throws Exception {
        SubscriptionApi.subscribe(app, "ann@example.com");
        waitForRequests(2);
        assertEquals(Arrays.asList("GET", "POST"), server.requests());

        JSONObject subscriber = server.subscriber("ann@example.com");
        assertNotNull(subscriber);
        assertTrue(subscriber.getBoolean("Resubscribe"));
        JSONArray fields = subscriber.getJSONArray("CustomFields");
        assertEquals("AppType", fields.getJSONObject(0).getString("Key"));
        assertEquals("FREE", fields.getJSONObject(0).getString("Value"));

        SubscriptionApi.subscribe(app, "ann@example.com");
        waitForRequests(4);
        assertEquals(Arrays.asList("GET", "POST", "GET", "PUT"), server.requests());
    }
}
