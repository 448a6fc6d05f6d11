package com.sylato.fleksy.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Singletons.resetAll();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void theStoreOpensOnTheKeyboardPackageWithAnEncodedReferral() throws Exception {
        String referral = FleksyUtils.buildReferralLink(app, "share");
        assertTrue(referral, referral.startsWith("&referrer=utm_source%3Dfleksy%26utm_medium%3Dshare%26utm_content%3D"));
        assertTrue(referral.endsWith("%26utm_campaign%3Dmigration"));

        FleksyUtils.openStoreForDevice(app, referral);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        Uri link = opened.getData();
        assertEquals("market", link.getScheme());
        assertEquals("com.sylato.fleksy.keyboard", link.getQueryParameter("id"));
        String[] params = link.getQueryParameter("referrer").split("&");
        assertEquals("utm_source=fleksy", params[0]);
        assertEquals("utm_medium=share", params[1]);
        JSONObject appData = new JSONObject(params[2].substring("utm_content=".length()));
        assertTrue(appData.has("settings"));
        assertTrue(appData.has("canUnlockExecProducer"));
        assertEquals("utm_campaign=migration", params[3]);
    }

    @Test
    public void theKeyboardStoreLinkNamesTheKeyboardPackage() {
        FleksyUtils.openKeyboardStore(app, "&referrer=settings");

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.sylato.fleksy.kb&referrer=settings", opened.getDataString());
    }
}
