package com.sylato.fleksy.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.sylato.fleksy.kb.R;
import com.sylato.fleksy.utils.unlock.Achievement;
import com.sylato.fleksy.utils.unlock.AchievementUtils;
import com.sylato.fleksy.utils.analytics.EventTracker;
import com.sylato.variants.PackageVariants;

/**
 * Singleton class that manages install time information.
 *
 * It records when Fleksy was installed and handles version upgrades
 * on launch.
 */
public class InstallDate {
    /**
     * Four-digit year, then two-digit month and day, separated by hyphens.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd";
    private Context appContext;
    private String installTimeKey;
    private long installTime = 0;
    private static InstallDate instance;
    private SharedPreferences prefs;

    private InstallDate(Context appContext) {
        Crashlytics.log("FLDate/(instantiation) - ...");
        // Keeps the application context, so the singleton never holds on to an activity.
        this.appContext = appContext.getApplicationContext();
        Crashlytics.log("FLDate/(instantiation) - ... 1");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.appContext);
        Crashlytics.log("FLDate/(instantiation) - ... 2");
        this.installTimeKey = this.appContext.getString(R.string.installTime_key);
        Crashlytics.log("FLDate/(instantiation) - ... 3");

        // Runs once per process, on the first getInstance call, so that call does the launch
        // bookkeeping. The instance is published first: the badges unlocked here reach
        // EventTracker, which asks for this instance again.
        instance = this;
        recordLaunch();
        Crashlytics.log("FLDate/(instantiation) - ... 4");
    }

    /**
     * Returns the singleton instance.
     */
    public static InstallDate getInstance(Context applicationContext) {

        // Locking on the class ensures concurrent first calls create a single instance. Later
        // calls ignore their argument.
        synchronized (InstallDate.class) {
            if ( null == instance ) {
                instance = new InstallDate(applicationContext);
            }
        }

        return instance;
    }

    /**
     * Returns the encrypted payload for the package variant of the given context.
     */
    public static String getPayloadForContext(Context context) {
        return PackageVariants.isNotMainPackage(context) ? "JH1/kt9RJ2KnAMo08lz7qokOVFZZI9RXRyTug4nDTOAhDkB9XjSOFDpP8AaJJs3BfQ704oBfZgEWu1LlhAPabW/wvblfxl3SwaXJQP+WGhMqrdNWvROIA" : "bFopHocXiwgzSPL6cGa9r2GieqBqWBMewGuITOy4hiT9p8xgK1pNj5Fl/xFR9zzFQIKXn69TdcYdJAMv96K4UQ12SuUY7uf1aFEgP7gF/8Fv7GEe2/wJstY4prIpJQI2JQZVUX69xiRYL";
    }

    /**
     * Returns the number of days elapsed since the stored install time.
     *
     * @return the number of days that have passed since the stored install time,
     *         or 0 if none is stored.
     */
    public final int getDaysSinceInstall() {
        final long now = System.currentTimeMillis();
        final long useDate = this.prefs.getLong(this.installTimeKey, 0);

        // With nothing stored, then equals now and the result is 0. Integer division truncates: 3
        // days 5 hours is 277,200,000 ms, divided by 86,400,000, giving 3.
        Long then = useDate == 0 ? System.currentTimeMillis() : useDate;

        return (int) ((now - then) / 1000 / 60 / 60 / 24);
    }

    /**
     * Returns the install time in seconds.
     *
     * @return the number of seconds that have elapsed from 01-01-1970 until
     *         the recorded install time.
     */
    private long getInstallTimeSeconds() {
        return  this.installTime / 1000;
    }

    /**
     * @return a formatted string of install time
     */
    public final String getFormattedInstallDate() {
        return FleksyUtils.formatDate(DATE_FORMAT, this.installTime);
    }


    /**
     * This records the latest launch of Fleksy for updates and install times.
     *
     * It checks for the following:
     *         - No previous registered install time: sets the first-launch defaults; the
     *           install time is stored by NtpTimeTask, from the network time when it answers
     *         - Otherwise unlocks the "Anniversary" achievement for old version codes
     *           and the "Executive Producer" achievement for upgrades from other packages
     *         - Stores the current version code
     */
    private synchronized void recordLaunch() {
        long startTime;

        // A value of 0 means no install time has been stored yet.
        this.installTime =  (startTime = this.prefs.getLong(this.installTimeKey, 0));

        if (this.installTime == 0) {
            startTime = System.currentTimeMillis();

            this.prefs.edit().putBoolean(appContext.getString(R.string.legacy_layout_key), false).commit();

            if (DeviceUtils.isMeizuDevice()) {
                this.prefs.edit().putString(appContext.getString(R.string.themes_key), appContext.getString(R.string.theme_name_meizu_white)).commit();
            }
        } else {
            // A missing version code reads as 0, so an existing install without it also unlocks
            // this achievement.
            if (129 > this.prefs.getInt(this.appContext.getString(R.string.versionCode_key), 0)) {
                AchievementUtils.showUnlock(this.appContext, Achievement.ANNIVERSARY, 1, true);
            }

            final int previousVersionCode = this.prefs.getInt(this.appContext.getString(R.string.upgradeToKeyboardPackageVersionCode_key), 0);
            if (previousVersionCode < 213 && this.isNotDefaultPackage()) {
                AchievementUtils.showUnlock(this.appContext, Achievement.EXECUTIVE_PRODUCER, 1, true);

                //track the update for analytics
                final InstallDate self = this;
                // A delay of 0 defers tracking to a later message on the main looper, after
                // construction finishes, whichever thread got here first.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        EventTracker.getInstance(self.appContext).trackEventWithStringProperty(R.string.analytics_event_updated_fleksy, R.string.analytics_event_prop_prev_version, String.valueOf(previousVersionCode));
                    }
                }, 0);
            }
        }

        // Both keys are overwritten with the current version on every launch, so the upgrade
        // checks above fire only on the first launch after an upgrade.
        this.prefs.edit().putInt(this.appContext.getString(R.string.versionCode_key), DeviceUtils.getVersionCode(this.appContext)).commit();
        this.prefs.edit().putInt(this.appContext.getString(R.string.upgradeToKeyboardPackageVersionCode_key), DeviceUtils.getVersionCode(this.appContext)).commit();
        this.installTime = startTime;
    }

    public final boolean isNotDefaultPackage(){
        String packageName = DeviceUtils.getPackageName2(appContext);
        // Only these two exact package names count as default.
        return !(packageName.equals("com.sylato.fleksy.samsung.gifts.keyboard") || packageName.equals("com.sylato.fleksy.kb"));
    }
}
