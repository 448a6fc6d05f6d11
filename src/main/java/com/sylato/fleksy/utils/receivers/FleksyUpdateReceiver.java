/*
 * Reacts to any broadcast this receiver gets, whatever the intent holds. It asks
 * LanguagePackManager to check the major version and then to check for updates. It then records an
 * analytics event that carries the app's version name. Both helpers are obtained through
 * getInstance on each call.
 */
package com.sylato.fleksy.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.DeviceUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;

/**
 * This receiver takes care of performing actions when Fleksy has been updated.
 */
public class FleksyUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final String dataString = intent.getDataString();
        final String scheme = intent.getScheme();
        final String aPackage = intent.getPackage();
        final Uri data = intent.getData();
        new StringBuilder().append("Action: ").append(action).append(" DataString: ").append(dataString).append(" Scheme: ").append(scheme).append(" package: ").append(aPackage).append(" Data: ").append(data);

        // The major-version check always runs before the update check, and both run on every
        // broadcast.
        LanguagePackManager.getInstance(context).checkMajorVersion();
        LanguagePackManager.getInstance(context).checkForUpdates();

        final EventTracker eventTracker = EventTracker.getInstance(context);
        // The version name is read from DeviceUtils at the moment the broadcast arrives and is
        // sent as the version property of the updated-version event.
        eventTracker.trackEventWithStringProperty(R.string.analytics_event_updated_version, R.string.analytics_event_prop_version, DeviceUtils.getVersionName(context));
    }
}
