package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sun.net.httpserver.HttpServer;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.analytics.EventTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private HttpServer endpoint;
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        // The local events endpoint named in the manifest's analytics settings
        endpoint = HttpServer.create(new InetSocketAddress("localhost", 18091), 0);
        endpoint.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            String body = out.toString("UTF-8");
            for (String pair : body.split("&")) {
                if (pair.startsWith("data=")) {
                    received.add(new String(Base64.decode(URLDecoder.decode(pair.substring(5), "UTF-8"), Base64.DEFAULT), "UTF-8"));
                }
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        endpoint.start();
    }

    @After
    public void tearDown() {
        endpoint.stop(0);
    }

    private static void installOtherKeyboard(Application app, String packageName, String label) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = appInfo;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        ServiceInfo service = new ServiceInfo();
        service.packageName = packageName;
        service.name = packageName + ".Ime";
        service.applicationInfo = appInfo;
        InputMethodInfo ime = new InputMethodInfo(packageName, service.name, label, null);
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setInputMethodInfoList(Collections.singletonList(ime));
    }

    @Test
    public void firstRunScansOtherKeyboardsAndQueuedEventsAreFlushedWithPersistedProperties() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        installOtherKeyboard(app, "com.example.otherkeyboard", "Other Keyboard");

        EventTracker tracker = EventTracker.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.firstRun_flag_key), false));
        JSONObject registered = MixpanelAPI.getInstance(app, "YOUR_MIXPANEL_TOKEN").getSuperProperties();
        assertEquals("Other Keyboard", registered
                .getJSONArray(app.getString(R.string.analytics_super_prop_other_keyboards)).getString(0));

        JSONObject campaign = new JSONObject().put("utm_campaign", "spring");
        tracker.persistSuperProperties(campaign);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getString("fl_super_properties", "").contains("spring"));

        // Events wait in the queue until the flush, then go out with the persisted properties
        tracker.trackNamedEvent("Queued Event");
        tracker.flushDelayedEvents();
        tracker.flushMixpanelEvents();

        StringBuilder all = new StringBuilder();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !all.toString().contains("Queued Event")) {
            String batch = received.poll(500, TimeUnit.MILLISECONDS);
            if (batch != null) all.append(batch);
            else tracker.flushMixpanelEvents();
        }
        String sent = all.toString();
        assertTrue(sent, sent.contains("Queued Event"));
        assertTrue(sent.contains(app.getString(R.string.analytics_event_first_run)));
        assertTrue(sent.contains("spring"));
    }
}
