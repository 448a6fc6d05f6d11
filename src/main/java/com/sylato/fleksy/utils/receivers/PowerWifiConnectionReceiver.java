/*
 * On power-connected or wifi network-state broadcasts, starts data collection whenever the device
 * is plugged in. If the network is also available and at least 12 hours have passed since the
 * stored last check, it registers a listener and then asks the LanguagePackManager to check for
 * updates, so the finish event cannot be missed. When the check finishes, the listener downloads
 * newer versions of installed packs and of deleted packs, removes itself and refreshes highlights.
 */
package com.sylato.fleksy.utils.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.sylato.fleksy.cloud.datacollection.DataCollectionService;
import com.sylato.fleksy.cloud.download.UpdateAvailableLanguagePacksTask;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.settings.languages.LanguagePack;
import com.sylato.fleksy.settings.languages.LanguagePackManager;
import com.sylato.fleksy.utils.DeviceUtils;

import java.util.List;

/**
 * Reacts to power connection and wifi state changes by starting
 * data collection and updating language packs while the device is plugged in.
 */
public class PowerWifiConnectionReceiver extends BroadcastReceiver {

    /**
     * Minimum whole hours since the stored last check before another language update check.
     */
    private static final int MIN_HOURS_TIME = 12;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action != null) {
            if (action.equals(Intent.ACTION_POWER_CONNECTED) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ) {
                if ( isPoweredOn(context) ){
                    // Runs whenever the device is plugged in, regardless of the network.
                    DataCollectionService.startAction(context, 3, null);
                }

                if ( DeviceUtils.isNetworkAvailable(true, context, false) && isPoweredOn(context) && isLanguageUpdateDue(context) ) {
                    final LanguagePackManager languagePackManager = LanguagePackManager.getInstance(context);

                    //After languages have been updated,
                    // check for language packs downloaded by the user and automatically download if they have a new update
                    languagePackManager.addListener(new UpdateAvailableLanguagePacksTask.UpdateListener() {

                        @Override
                        public void onFinished() {

                            // Read when the check finishes, not when the listener is registered.
                            List<String> deletedLanguages = LanguagePackManager.getInstance(context).getDeletedLanguages();

                            if (languagePackManager.hasCloudLanguages()) {

                                for (LanguagePack pack : languagePackManager.getInstalled()) {
                                    if (pack.isNewVersionAvailable()) {
                                        com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(context).downloadLanguage(pack.getLanguageCode(), pack.getLatestVersion());
                                    }
                                }

                                // Deleted entries are matched against pack file names, not
                                // language codes, and only packs with a newer version are fetched
                                // again.
                                if (!deletedLanguages.isEmpty()) {
                                    for (LanguagePack pack : LanguagePackManager.getInstance(context).getDownloadable()) {
                                        if (deletedLanguages.contains(pack.getFileName()) && pack.isNewVersionAvailable()) {
                                            com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(context).downloadLanguage(pack.getLanguageCode(), pack.getLatestVersion());
                                        }
                                    }
                                }

                            }
                            // Removed on every finish, even without cloud languages, so the
                            // listener runs only once.
                            languagePackManager.removeListener(this);
                            com.sylato.fleksy.cloud.download.LanguagePackManager.getInstance(context).refreshHighlights();
                        }
                    });
                    //Check if languages available for update
                    languagePackManager.checkForUpdates();
                }

            }
        }

    }

    private static boolean isPoweredOn(Context context) {
        // Passing a null receiver returns the sticky battery intent without registering anything.
        Intent intent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Stays -1 if there is no sticky intent or no plugged extra, which counts as unplugged.
        int plugged = -1;
        if (intent != null) {
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        }

        // AC, USB and wireless charging all count as powered.
        return plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    private boolean isLanguageUpdateDue(Context context) {
        long now = System.currentTimeMillis();
        // Defaults to 0 when never stored, so the first check is always due; this method only
        // reads the time.
        long then = PreferenceManager.getDefaultSharedPreferences(context).getLong(context.getString(R.string.lastLangUpdateCheck_key), 0);
        // Integer division truncates: 11 h 59 min gives 11 and is not due, 12 h 0 min gives 12 and
        // is due; a stored time in the future gives a negative count and is not due.
        long hours = (now - then) / (1000*60*60);
        return hours >= MIN_HOURS_TIME;
    }
}
