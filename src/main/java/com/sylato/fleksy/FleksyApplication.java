/*
 * Sets up process-wide services for the keyboard app. Multidex loading happens in
 * attachBaseContext, which runs before onCreate. onCreate then registers the crash and Twitter
 * kits, starts event tracking and the Imoji SDK, reports the package signature to Crashlytics and
 * reflectively starts a device clipboard manager. Failures in the Imoji and clipboard steps are
 * caught, so startup continues past them.
 */
package com.sylato.fleksy;

import a.a.a.a.d_2;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.imojiapp.imoji.sdk.ImojiApi;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.DeviceUtils;
import com.twitter.sdk.android.composer.b_2;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.t;

import java.lang.reflect.Method;

/**
 * Fleksy Application
 * This is where initial setup needs to be carried out app-wide.
 */
public class FleksyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Secondary dex files must be installed here, after super sets the base context and before
        // onCreate runs, so classes outside the main dex can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Register the Crashlytics and Twitter kits
        d_2.a(this, new Crashlytics(),
                new t(
                        new TwitterAuthConfig(getString(R.string.twitter_sdk_api_key), getString(R.string.twitter_sdk_api_secret))),
                        new b_2());
        com.sylato.fleksy.keyboard.EventTracker.initialize(this, this);
        

        // Initialise Imoji SDK
        Crashlytics.log("FleksyApplication/onCreate - About to SearchSDKSettings.initializeSearchSDKSettings...");
        Crashlytics.log("FleksyApplication/onCreate - ... SearchSDKSettings initialized, will now ImojiApi.init...");

        // Any exception from Imoji setup is swallowed, so the app starts without the SDK. The
        // builder sets 50 as the default result count.
        try {
            ImojiApi.init(this, getString(R.string.imoji_sdk_key), getString(R.string.imoji_sdk_secret),
                    new ImojiApi.Builder(this).defaultResultCount(50).build());
        } catch (Exception e) {
        }

        // Report the package signature
        String packageName = this.getPackageName();
        DeviceUtils.PackageSignature packageSignature = DeviceUtils.getPackageSignature(this, packageName);

        // A null signature skips all four Crashlytics keys below.
        if (packageSignature != null) {
            getClass();
            new StringBuilder("Hash Code: ").append(packageSignature.hash).append("\nMD5: ").append(packageSignature.md5).append("\nSHA: ").append(packageSignature.sha);
            // Report to Crashlytics
            Crashlytics.log("Hash: " + packageSignature.hash);
            Crashlytics.setString("Hash", String.valueOf(packageSignature.hash));

            Crashlytics.log("MD5: " + packageSignature.md5);
            Crashlytics.setString("MD5", packageSignature.md5);

            Crashlytics.log("SHA: " + packageSignature.sha);
            Crashlytics.setString("SHA", packageSignature.sha);
            // Reported as name(code); for example, name 2.1 and code 45 give 2.1(45).
            Crashlytics.setString("App Version", DeviceUtils.getVersionName(this) + "(" + DeviceUtils.getVersionCode(this) + ")");
        }

        // Initialise the Samsung clipboard UI manager
        try {
            // Reflection keeps this working where the class does not exist: Class.forName then
            // throws and the catch below ignores it. The null receiver means getInstance is
            // static, and setAccessible allows calling it when it is not public.
            Class<?> clipboardUIManagerClass = Class.forName("android.sec.clipboard.ClipboardUIManager");
            Method getInstance = clipboardUIManagerClass.getDeclaredMethod("getInstance", Context.class);
            getInstance.setAccessible(true);
            getInstance.invoke(null, getApplicationContext());
        } catch (Exception e) {
            // Not present on all devices
        }
    }

}
